package com.taldatec.task;

import android.content.Context;
import android.os.Looper;

import com.taldatec.common.utils.Preconditions;
import com.taldatec.download2.HttpEngine;
import com.taldatec.download2.HttpRequest;
import com.taldatec.download2.RequestInterceptor;
import com.taldatec.download2.Task;

/**
 * Http 请求任务管理, 负责初始化请求引擎并分发请求
 */
public class HttpTaskManager {

	/**
	 * Http 请求
	 */
	private Task engine;

	private Context appContext;

	/** 全局拦截器 */
	private RequestInterceptor globalInterceptor;

	private static volatile HttpTaskManager sInstance;

	public static HttpTaskManager getInstance() {
		if (sInstance == null) {
			synchronized (HttpTaskManager.class) {
				if (sInstance == null) {
					sInstance = new HttpTaskManager();
				}
			}
		}
		return sInstance;
	}

	private HttpTaskManager() {
	}

	private Task createEngine() {
		return new HttpEngine.Builder().build();
	}

	private void applyGlobalInterceptor(HttpRequest task) {
		if (globalInterceptor != null) {
			// An existing interceptor is wrapped so the global one runs first and the existing
			// one runs after it.
			final RequestInterceptor existing = task.getInterceptor();
			if (existing != null) {
				task.setInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(HttpRequest request) {
						if (globalInterceptor != null) {
							globalInterceptor.intercept(request);
						}
						existing.intercept(request);
					}
				});
			} else {
				task.setInterceptor(globalInterceptor);
			}
		}
	}

	private void ensureInitialized() {
		if (engine == null) {
			// init(Context) must be called once before enqueue or execute.
			throw new IllegalStateException(
					"Must initialize HttpTaskManager firstly before processing any http task!");
		}
	}

	private void ensureNotInitialized() {
		if (engine != null) {
			throw new IllegalStateException("HttpTaskManager has been initialized!");
		}
	}

	/**
	 * Http 相关任务初始化, 只能被初始化一次
	 */
	public void init(Context context) {
		Preconditions.checkNotNull(context, "context");
		ensureNotInitialized();

		appContext = context.getApplicationContext();
		engine = createEngine();
		// The context passed in is attached here, not the application context that was stored.
		engine.attach(context);
	}

	/**
	 * 将请求放进队列中异步执行, 在请求返回的时候调用 onSuccess, onFailed 看请求成功还是失败
	 */
	public void enqueue(HttpRequest task) {
		ensureInitialized();
		applyGlobalInterceptor(task);
		// A delay of zero queues the task to run asynchronously as soon as the engine can.
		engine.executeWithDelay(task, 0L);
	}

	/**
	 * 指定全局的 Http 事件监听器, 在 enqueue, execute 之前调用, 否则无有监听到这些请求的返回
	 */
	public void setGlobalInterceptor(RequestInterceptor interceptor) {
		globalInterceptor = interceptor;
	}

	/**
	 * 从 engine 中获取 统计数据的 ID, 如果没有, 返回 NaN
	 */
	public String getStatsId() {
		return engine == null ? "NaN" : engine.getName();
	}

	/**
	 * 在当前线程执行 HTTP 请求, 并且同步返回 HTTP 结果<br>
	 * <font color=red>由逻辑保证不能在主线程执行</font>
	 */
	public void execute(HttpRequest task) {
		ensureInitialized();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(
					"You should not run the http task on main thread!");
		}
		applyGlobalInterceptor(task);
		engine.execute(task);
	}

}
