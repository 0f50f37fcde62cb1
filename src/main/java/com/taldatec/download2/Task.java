/*
 * Abstract runner that executes HttpRequests at once or after a delay. Its listener receives the
 * events CallbackDispatcher forwards, and is skipped when null. attach keeps only the application
 * context.
 */
package com.taldatec.download2;

import android.content.Context;

/**
 * 基类
 */
abstract public class Task {

    protected RequestListener listener;

    public Task(){};

	private Context context;

	public abstract void execute(HttpRequest request);
	
	public abstract void executeWithDelay(HttpRequest req, long delayMillis);
	
	public void attach(Context ctx) {
		context = ctx.getApplicationContext();
	}
	
	public abstract String getTag();
	
	public String getName(){
		return "abs";
	}
}
