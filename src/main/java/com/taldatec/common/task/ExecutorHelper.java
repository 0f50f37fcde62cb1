/*
 * Adds debug logging around the pre-execute, background and post-execute steps of SerialAsyncTask.
 * runOnBackground runs a plain Runnable through the default serial executor as a fire-and-forget
 * task.
 */
package com.taldatec.common.task;

import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;

/**
 * Background execution helper
 */
public class ExecutorHelper<Params, Progress, Result> extends SerialAsyncTask<Params, Progress, Result> {

	/**
	 * Read once at class initialisation, so later changes to GlobalConfig.debug do not affect this
	 * logging.
	 */
	private static boolean sDebug = GlobalConfig.debug;
	
    @Override
    protected Result doInBackground(Params... params) {
    	if (sDebug) {
    		Log.d("StoreAsyncTask", "Class: "+ this.getClass().getName() + " doInBackground");
    	}
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    	if (sDebug) {
    		Log.d("StoreAsyncTask", "Class: "+ this.getClass().getName() + " onPreExecute");
    	}
    }
    
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
    	if (sDebug) {
    		Log.d("StoreAsyncTask", "Class: "+ this.getClass().getName() + " onPostExecute");
    	}
    }
    
    /**
     * The runnable starts on a pool thread only after earlier serial tasks finish. Its result is
     * discarded, and an exception it throws resurfaces from the future's done().
     */
    public static void runOnBackground(final Runnable runnable) {
    	new ExecutorHelper<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                super.doInBackground(params);
                runnable.run();
                return null;
            }
        }.execute((Void)null);
    }
}
