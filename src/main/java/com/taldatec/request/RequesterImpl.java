/*
 * Runs a GET request through HttpRequestTask and reports the outcome to one ResponseListener.
 * request() checks its arguments, stores the url, headers and parser, and hands the callback
 * handler to the task. It then either runs the task on the calling thread through
 * HttpTaskManager.execute or queues it with enqueue. execute() later applies the stored url and
 * headers, parseResult feeds the body to the parser, and the onCacheSuccess, onSuccess and
 * onFailure hooks fill one shared ResponseData and pass it on. setRequestThread and
 * setCallbackThread must be called before request, because request copies their results.
 */
package com.taldatec.request;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.taldatec.common.app.AppContext;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;
import com.taldatec.download2.HttpRequest;
import com.taldatec.download2.RequestTypes;
import com.taldatec.task.HttpRequestTask;
import com.taldatec.task.HttpTaskManager;
import com.taldatec.task.TaskListener;

import java.util.Map;

/**
 * {@link Requester} 的默认实现
 */
public class RequesterImpl extends HttpRequestTask implements Requester, TaskListener {

	protected static boolean DEBUG = GlobalConfig.debug;

	/**
	 * Read by parseResult. reset() replaces it with the identity parser, which yields NO_VALUE and
	 * so still counts as a successful parse.
	 */
	volatile ResponseParser<String, ?> parser;

	String requestUrl;
	Map<String, String> requestHeaders;
	String  body;
	Requester.ResponseListener responseListener = NO_OP_LISTENER;
	/**
	 * Null means callbacks run directly on the thread that finishes the request, as chosen by
	 * setCallbackThread(IMMEDIATE).
	 */
	private Handler callbackHandler = MAIN_HANDLER;

	/**
	 * 是否在调用线程执行逻辑
	 */
	private boolean immediate = false;

	private RequestOptions options;
	private SparseArray< Object> extras;

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	private static final Requester.ResponseListener NO_OP_LISTENER = new ResponseListener() {
		@Override
		public void onResponse(ResponseData data) {
		}
	};

	private static volatile Handler sWorkerHandler;

	/**
	 * One instance is reused for every callback of this requester. Each hook overwrites fromCache,
	 * success and the codes, so a listener that keeps the reference sees later changes.
	 */
	ResponseData data = new ResponseData<Object>();

	/**
	 * Defaults: the request is queued on the engine and the callback is posted to the main looper.
	 */
	RequesterImpl() {
		super(AppContext.get());
		data.requester = this;
		setRequestThread(ThreadMode.WORKER_THREAD);
		setCallbackThread(ThreadMode.MAIN_THREAD);
	}

	/**
	 * Creates, on first use, one HandlerThread shared by every RequesterImpl. The double check
	 * under the class lock keeps two threads from each starting a looper.
	 */
	private static Handler getWorkerHandler() {
		if (sWorkerHandler == null) {
			synchronized (RequesterImpl.class) {
				if (sWorkerHandler == null) {
					HandlerThread handlerThread = new HandlerThread("Requester-Callback-Worker");
					handlerThread.start();
					sWorkerHandler = new Handler(handlerThread.getLooper());
				}
			}
		}
		return sWorkerHandler;
	}

	/**
	 * Only chooses the handler. It takes effect when request() passes it to setHandler, so calling
	 * this after request changes nothing for that call.
	 */
	public Requester setCallbackThread(ThreadMode threadMode) {
		switch (threadMode) {
		case MAIN_THREAD:
			callbackHandler = MAIN_HANDLER;
			break;
		case IMMEDIATE:
			callbackHandler = null;
			break;
		case WORKER_THREAD:
			callbackHandler = getWorkerHandler();
			break;
		default:
			break;
		}
		return this;
	}

	@Override
	public Object getExtra(int id) {
		// Returns null for any id never set, including when no extra was ever stored.
		return extras != null ? extras.get(id) : null;
	}

	@Override
	public void setExtra(int id, Object extra) {
		if (extras == null) {
			extras = new SparseArray<Object>(2);
		}
		extras.put(id, extra);
	}

	@Override
	public void onCacheSuccess(HttpRequest task) {
		data.fromCache = true;
		data.success = true;
		data.errorCode = getErrorCode();
		data.httpCode = getStatusCode();
		responseListener.onResponse(data);
	}

	@Override
	public void setOptions(RequestOptions options) {
		// A null options object is ignored and the earlier cache settings stay.
		if (options != null) {
			setCacheEnabled(options.cacheEnabled);
			setSaveCache(options.saveCache);
			setFallbackToCache(options.fallbackToCache);
			setCacheFirst(options.cacheFirst);
			setCacheKey(options.cacheKey);
			setMaxAge(options.maxAge);
			this.options = options;
		}
	}

	@Override
	public void addHeader(String key, String value) {
		super.addHeader(key, value);
		if (DEBUG) {
			Log.d("Requester", "add header: " + key + "=" + value);
		}
	}

	@Override
	public void request(String url, Map<String, String> headers, ResponseParser<String, ?> parser,
			ResponseListener listener) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url is null");
		}
		if (parser == null) {
			throw new IllegalArgumentException("Parser is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("OnResponse is null");
		}

		// These fields are applied later in execute(). The body is cleared so nothing from an
		// earlier call is sent.
		this.requestUrl = url;
		this.requestHeaders = headers;
		this.body ="";
		this.parser = parser;
		responseListener = listener;

		setTaskListener(this);
		setHandler(callbackHandler);
		setMethod(RequestTypes.HttpMethod.METHOD_GET);
		// IMMEDIATE runs the task synchronously through HttpTaskManager.execute, which throws on
		// the main thread; otherwise the task is queued with no delay.
		if(immediate){
			HttpTaskManager.getInstance().execute(this);
		}else{
			HttpTaskManager.getInstance().enqueue(this);
		}
	}

	@Override
	protected boolean parseResult(String body, boolean isCache) throws JsonException {
		if (DEBUG) {
			Log.d("Requester", "parseResult fromCache=" + isCache + " result=" + body);
		}
		data.fromCache = isCache;
		// The parser's result is stored before the check, so on failure data.data is null. The
		// identity parser returns NO_VALUE, which is non-null and counts as success.
		data.data = parser.parse(body, data);
		return data.data != null;
	}

	public Requester setRequestThread(ThreadMode threadMode) {
		switch (threadMode) {
		case WORKER_THREAD:
			immediate = false;
			break;
		case MAIN_THREAD:
			// Requests may not run on the main thread; only WORKER_THREAD and IMMEDIATE are
			// accepted.
			throw new IllegalArgumentException("Requester should not be executed on MAIN_THREAD");
		case IMMEDIATE:
			immediate = true;
			break;
		default:
			break;
		}
		return this;
	}

	@Override
	protected void execute() {
		// Relies on request() having set requestUrl and requestHeaders first.
		setUrl(requestUrl);

		if (DEBUG) {
			Log.d("Requester", "onSetup URL=" + requestUrl);
		}

		addHeaders(requestHeaders);
		addHeader("Accept-Encoding", "gzip");
		if (getMethod() == RequestTypes.HttpMethod.METHOD_POST) {
			addHeader("Content-Type", "application/x-www-form-urlencoded");
			if (!TextUtils.isEmpty(body)) {
				Logger.info("Requester","post content:" + body);
				setBody(body.getBytes());
			}
		}
	}

	@Override
	public void onSuccess(HttpRequest task) {
		data.fromCache = false;
		data.success = true;
		data.errorCode = getErrorCode();
		data.httpCode = getStatusCode();
		responseListener.onResponse(data);
	}

	@Override
	public void onFailure(HttpRequest task) {
		data.fromCache = false;
		data.success = false;
		data.errorCode = getErrorCode();
		data.httpCode = getStatusCode();
		responseListener.onResponse(data);
	}

	@Override
	public synchronized void reset() {
		super.reset();
		responseListener = NO_OP_LISTENER;
		// Drops the caller's listener and parser. HttpRequestTask calls reset from onStart when
		// cacheFirst is set, after the cache read.
		parser = ResponseParser.IDENTITY_PARSER;
	}
}
