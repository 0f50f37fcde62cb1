/*
 * Holds the description of one HTTP request: method, URL, headers, entity or body, timeouts, the
 * callback, and result data such as status code, connection and bytes read. Subclasses supply
 * execute and may rewrite URLs through transformUrl. The callback starts as a no-op and can never
 * become null. release and reset put the no-op back and mark the request finished, which silences
 * later dispatcher calls. Fields read across threads, such as the callback, state and finished
 * flag, are volatile.
 */
package com.taldatec.download2;

import android.content.Context;
import android.util.Log;

import com.taldatec.common.lifecycle.ReleaseRegistrar;
import com.taldatec.common.lifecycle.Releasable;
import com.taldatec.common.utils.GlobalConfig;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * 请求基类
 * http request info 
 *
 */
public abstract class HttpRequest implements Releasable {

	private static final String TAG = HttpRequest.class.getSimpleName();
	
	/**
	 * This is a shared immutable map; addHeader checks identity against it and swaps in a private
	 * HashMap before the first put.
	 */
	private static final Map<String, String> EMPTY_HEADERS = Collections.emptyMap();

	/**
	 * This is the default and post-reset callback; because setCallback ignores null, getCallback
	 * always returns a usable object.
	 */
	private static final ResponseCallback NO_OP_CALLBACK = new ResponseCallback() {
		@Override
		public void onStart(HttpRequest request) {
		}

		@Override
		public void onData(HttpRequest request, byte[] data, int bytes) {
		}

		@Override
		public void onFinish(HttpRequest request) {
		}

		@Override
		public void onError(HttpRequest request, ErrorType errorType) {
		}
	};
	
	protected final Context context;

	private RequestTypes.HttpMethod method = RequestTypes.HttpMethod.METHOD_GET;

	private String url;

	private Map<String, String> headers = EMPTY_HEADERS;

	private HttpEntity entity;
	
	private byte[] body;

	/**
	 * It is volatile so that a swap made by reset on one thread is seen by a thread that later
	 * calls getCallback.
	 */
	private volatile ResponseCallback callback;

	protected RequestInterceptor interceptor;
	
	protected TaskLog monitor;

	/**
	 * The connect timeout is 12000 and the read timeout is 8000; this class has no setter for
	 * either, so only subclasses or reflection could change them.
	 */
	private int connectTimeout = 12000;

	private int readTimeout = 8000;
	
	private HttpURLConnection connection;
	
	private long startTime;
	private long endTime;
	
	public boolean isGzipEncoded() {
		// This reads the request's own headers, not the response's, and uses a substring match, so
		// "gzip, deflate" also counts.
		String contentEncoding = getHeaders().get("Content-Encoding");
		return (contentEncoding != null && contentEncoding.contains("gzip"));
	}
	protected long getStartTime() {
		return startTime;
	}
	protected long getEndTime() {
		return endTime;
	}
	
	private long maxAge = 0L;
	
	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}
	
	/**
	 * The state starts as PENDING and changes only through the package-private setState.
	 */
	private volatile TaskState state = TaskState.PENDING;

	 public enum TaskState {PENDING, RUNNING, FINISHED}


	void setState(final TaskState state) {
		this.state = state;
	};

	/**
	 * http status code
	 */
	private int statusCode = 0;

	public HttpRequest(Context context) {
		// Keeps only the application context, but registration below uses the caller's context, so
		// a ReleaseRegistrar context can cancel this request.
		this.context = context.getApplicationContext();
		// The callback starts as the no-op so that dispatchers never see null before setCallback
		// runs.
		this.callback = NO_OP_CALLBACK;
		if(context instanceof ReleaseRegistrar){
			((ReleaseRegistrar)context).register(this);
		}
	}

	/**
	 * 取消请求
	 */
	@Override
	public void release() {
		// Releasing only resets the callback and the finished flag; the stored connection is left
		// untouched.
		reset();
	}
	
	/**
	 * 重试次数
	 */
	protected int retries = 0;

	public void setMethod(RequestTypes.HttpMethod method) {
		this.method = method;
	}

	protected void setCallback(final ResponseCallback callback) {
		// A null argument is ignored and the current callback is kept; reset is the only path back
		// to the no-op.
		if (callback != null) {
			this.callback = callback;
		}
	}

	public void setInterceptor(RequestInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void setUrl(String url) {
		// The transformUrl hook runs before the URL is stored, so getUrl and the log both show the
		// rewritten value.
		this.url = transformUrl(url);
		if(GlobalConfig.verbose || GlobalConfig.debug ){
			Log.d(TAG, this.url);
		}
		
	}

	public void addHeader(final String key, final String value) {
		if (headers == EMPTY_HEADERS) {
			headers = new HashMap<String, String>();
		}

		headers.put(key, value);
	}
	
	public void setConnection(HttpURLConnection conn){
		
		this.connection = conn;
	}

	public void addHeaders(final Map<String, String> header) {
		// A null or empty map adds nothing, entries with a null key or value are skipped, and a
		// repeated key overwrites the earlier value.
		if (header != null && header.size() > 0) {
			for (Map.Entry<String, String> entry : header.entrySet()) {
				if(entry.getKey() != null && entry.getValue() != null){
					addHeader(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	/**
	 * 是否从缓存读取
	 */
	private boolean fromCache;

	void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	public void setBody(byte[] body){
		this.body = body;
	}
	
	protected String transformUrl(String url){
		return url;
	}

	protected abstract void execute();

	public void setStatusCode(int code) {
		this.statusCode = code;
	}
	
	protected void setStartTime(long startTime){
		this.startTime = startTime;
	}
	
	public TaskLog getMonitor(){
		return this.monitor;
	}
	
	protected void setEndTime(long endTime){
		this.endTime = endTime;
	}

	/** 已经获取内容的大小 */
	private long bytesDownloaded = 0;

	private String serverIp = "";

	public String getServerIp() {
		return serverIp;
	}

	/**
	 * 累加已下载大小
	 * @param bytes
	 */
	public void addBytesDownloaded(int bytes) {
		// The int chunk size is added to a long total, so large downloads do not overflow; this
		// class never resets the total.
		this.bytesDownloaded += bytes;
	}
	
	/**
	 * 已下载大小
	 */
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	
	/**
	 * 获得总文件大小
	 */
	public int getContentLength() {
		// It returns -1 until both a connection is set and a nonzero status code is recorded. The
		// connection itself also reports -1 when the length is unknown.
		if(connection != null && statusCode != 0){
			try{
				return connection.getContentLength();
			}catch(NullPointerException ex){
				ex.printStackTrace();
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	/**
	 * The value stays at its default of -1 unless a subclass assigns the protected field.
	 */
	public int getErrorCode(){
		return this.errorCode;
	}

	/**
	 * 错误次数
	 */
	private int errorCount = 0;
	
	/**
	 * 错误码
	 */
	protected int errorCode = -1;

	/** context {@link android.content.Context} */
	public Context getContext() {
		return this.context;
	}
	
	/**
	 * get http status code
	 * @return http status code
	 */
	public int getStatusCode() {	
		return statusCode;
	}

	
	public String getUrl() {
		return url;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public RequestTypes.HttpMethod getMethod() {
		return method;
	}
	
	public HttpEntity getEntity() {
		return entity;
	}
	
	public  byte[] getBody(){
		return this.body;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public HttpURLConnection getConnection(){
		return this.connection;
	}

	private volatile boolean finished;

	/**
	 * This is synchronized with the volatile writes, so the callback swap and the finished flag
	 * are made together under the lock.
	 */
	public synchronized void reset() {
		this.callback = NO_OP_CALLBACK;
		this.finished = true;
	}
	
	public boolean isFinished(){
		return this.finished;
	}
	
	public final TaskState getState(){
		return this.state;
	}
	
	public ResponseCallback getCallback(){
		return callback;
	}
	
	public long getMaxAge(){
		return this.maxAge;
	}
	
	public boolean hasMaxAge(){
		// Zero, the default, and negative values both count as no max age.
		return this.maxAge > 0L;
	}
	
	public boolean isFromCache(){
		return this.fromCache;
	}
	
	public int getErrorCount(){
		return this.errorCount;
	}
	
	public RequestInterceptor getInterceptor(){
		return this.interceptor;
	}
}//end class HttpRequest
