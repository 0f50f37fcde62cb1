/*
 * Turns the callbacks of an HttpRequest into a parsed result and a success, cache-success or
 * failure notice to one TaskListener. An optional file cache is keyed by the MD5 of the URL. The
 * inner ResponseCallback drives the flow: onStart may serve the cache first, onData collects body
 * bytes, and onFinish converts them to UTF-8, calls the subclass's parseResult and then notifies.
 * onError records a code and may fall back to the cache. Notices are posted to the set Handler, or
 * delivered inline when it is null, so handler and cache setters must be called before the request
 * starts.
 */
package com.taldatec.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.common.file.FileUtils;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.common.utils.GlobalConfig;
import com.taldatec.cache.ResponseCache;
import com.taldatec.download2.ErrorType;
import com.taldatec.download2.HttpRequest;
import com.taldatec.download2.ResponseCallback;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public abstract class HttpRequestTask extends HttpRequest {

	private static boolean DEBUG = GlobalConfig.debug;
	private boolean saveCache, cacheEnabled, fallbackToCache, cacheFirst;
	private String cacheKey;
	private String retCode = "";
	private String retMsg = "";
	private Handler handler;
	private ByteArrayOutputStream buffer;
	protected TaskListener listener;

	/**
	 * The callbackListener field is initialised before this body runs, so setCallback receives a
	 * non-null callback.
	 */
	public HttpRequestTask(Context context) {
		super(context);
		super.setCallback(callbackListener);
		monitor = new RequestLogger(this);
		setupDefaultHeaders();
	}

	private void setupDefaultHeaders() {
		addHeader("Accept-Encoding", "gzip");
	}

	private void notifySuccess() throws HttpException {
		if (DEBUG) {
			Log.d("HttpRequestTask", getClass().getSimpleName() + " success");
		}
		// Nothing is delivered without a listener or once isFinished() is true. The posted
		// runnable checks again because the state can change before it runs.
		if (listener == null || isFinished()) {
			return;
		}

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null && !isFinished()) {
						try {
							listener.onSuccess(HttpRequestTask.this);
						} catch (Exception e) {
							invalidateCache();
							throw new java.lang.IllegalStateException("onSuccess run exception", e);
						}
					}
				}
			});
		} else {
			// Inline delivery: a listener exception clears both caches and becomes HttpException
			// code 7. The catch in onFinish turns that into errorCode 7 and a failure notice.
			try {
				listener.onSuccess(this);
			} catch (Exception e) {
				invalidateCache();
				throw new HttpException(7, e.getMessage(), e);
			}
		}

	}

	private void notifyFailure() {
		if (DEBUG) {
			Log.d("HttpRequestTask",
					getClass().getSimpleName() + " failed: httpCode=" + getStatusCode() + " errorCode=" + getErrorCode());
		}
		if (listener == null || isFinished()) {
			return;
		}

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					if (listener != null && !isFinished()) {
						listener.onFailure(HttpRequestTask.this);
					}
				}
			});
		} else {
			listener.onFailure(this);
		}
	}

	/**
	 * Only removes the file when caching was turned on; errors from deleteFile are ignored.
	 */
	private void deleteCache() {
		if (saveCache || cacheEnabled) {
			try {
				getContext().deleteFile(CommonUtils.md5String(getUrl()));
			} catch (Exception e) {
			}
		}
	}

	private void invalidateCache() {
		if (GlobalConfig.debug) {
			Log.i("HttpRequestTask", "cache invalid, clear cache");
		}
		deleteCache();
		clearResponseCache();
	}

	/**
	 * An HttpException keeps its own code; any other exception maps to 8.
	 */
	private int toErrorCode(Exception ex) {
		return (ex instanceof HttpException) ? ((HttpException) ex).errorCode : 8;
	}

	private void readCache(String key, boolean notify) {
		String cache = null;

		// The internal file written by writeCache wins; the asset named by cacheKey is read only
		// when no such file exists. An empty or missing cache does nothing.
		if (FileUtils.existsInFilesDir(getContext(), key)) {
			cache = FileUtils.readInternalFile(getContext(), key);
		} else if (!TextUtils.isEmpty(cacheKey)) {// read from assets
			cache = FileUtils.readAssetString(getContext(), cacheKey);
		}
		if (TextUtils.isEmpty(cache)) {
			return;
		}
		if (DEBUG) {
			Log.d("HttpRequestTask", getClass().getSimpleName() + " readCache:" + cache);
		}
		try {
			// Parse errors in cached data are printed and swallowed, so a bad cache never reaches
			// the listener.
			if (parseResult(cache, true)) {
				notifyCacheSuccess(notify);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void writeCache(String result) {
		String key = CommonUtils.md5String(getUrl());
		FileUtils.writeInternalFile(getContext(), key, result);
	}

	/**
	 * Fills retCode and retMsg after a parse failure, and RequestLogger.logError reads them. The
	 * previous values stay if the text is not JSON.
	 */
	private void parseRetCode(String str) {
		try {
			JSONObject json = new JSONObject(str);
			retCode = json.optString("retCode", "1024");
			retMsg = json.optString("retMsg", "erma");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyCacheSuccess(final boolean force) throws HttpException {
		if (DEBUG) {
			Log.d("HttpRequestTask", getClass().getSimpleName() + " successCache");
		}
		// force lets a cache hit be delivered even after the task is finished. cacheFirst reads
		// pass true and fallback reads pass false.
		if (listener == null || (isFinished() && !force)) {
			return;
		}
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null && !(isFinished() && !force)) {
						try {
							listener.onCacheSuccess(HttpRequestTask.this);
						} catch (Exception e) {
							invalidateCache();
							throw new java.lang.IllegalStateException("onCacheSuccess run exception", e);
						}
					}
				}
			});
		} else {
			try {
				listener.onCacheSuccess(this);
			} catch (Exception e) {
				invalidateCache();
				throw new HttpException(7, e.getMessage(), e);
			}
		}
	}

	public String getRetCode() {
		return retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	protected void closeBuffer() {
		try {
			if (buffer != null) {
				buffer.close();
				buffer = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void clearResponseCache() {
		String url = getUrl();
		Logger.info("HttpRequestTask", "clearRespCache : " + url);
		ResponseCache cache = ResponseCache.getInstance();
		if (cache != null) {
			cache.removeCache(url);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	protected abstract boolean parseResult(String result, boolean fromCache) throws JsonException;

	public void setSaveCache(boolean saveCache) {
		this.saveCache = saveCache;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void setFallbackToCache(boolean fallbackToCache) {
		this.fallbackToCache = fallbackToCache;
	}

	public void setCacheFirst(boolean cacheFirst) {
		this.cacheFirst = cacheFirst;
	}

	private ResponseCallback callbackListener = new ResponseCallback() {
		@Override
		public void onStart(HttpRequest task) {
			// With cacheFirst, the cache is read and delivered before the network result. reset()
			// then runs whether or not a cache was found.
			if (cacheEnabled || cacheFirst) {
				String key = CommonUtils.md5String(getUrl());
				readCache(key, cacheFirst);
			}
			if (cacheFirst) {
				reset();
			}
		}

		@Override
		public void onError(HttpRequest task, ErrorType errorType) {
			// Maps the engine's error type: a malformed URL gives 1, an unknown error gives 0, and
			// anything else gives 3.
			int code = errorType == ErrorType.ERROR_MALFORMEDURL ? 1 : errorType == ErrorType.ERROR_UNKNOWN ? 0 : 3;
			HttpRequestTask.this.errorCode = code;
			// The cache read runs before notifyFailure, so a listener may get a cache success
			// followed by the failure.
			if (fallbackToCache) {
				String key = CommonUtils.md5String(getUrl());
				readCache(key, false);
			}
			notifyFailure();
		}

		@Override
		public void onData(HttpRequest task, byte[] data, int length) {
			try {
				// Chunks accumulate in one buffer created on the first chunk. A write error sets
				// code 6, which onFinish then raises.
				if (buffer == null) {
					buffer = new ByteArrayOutputStream(8192);
				}
				buffer.write(data, 0, length);
			} catch (Exception ex) {
				ex.printStackTrace();
				HttpRequestTask.this.errorCode = 6;
			}
		}

		@Override
		public void onFinish(HttpRequest task) {
			try {
				// -1 means no error was recorded before the body is converted
				if (HttpRequestTask.this.errorCode != -1) {
					throw new HttpException(HttpRequestTask.this.errorCode, "error before convert");
				}
				String result = null;
				try {
					// If no data arrived, the buffer is still null, so this throws and the request
					// fails with code 2.
					result = new String(buffer.toByteArray(), "UTF-8");
				} catch (Exception e) {
					throw new HttpException(2, e.getMessage(), e);
				}
				boolean ok = true;
				try {
					// A parser exception or a false result both fail with code 4, after
					// parseRetCode has captured the server's retCode and retMsg.
					ok = parseResult(result, false);
				} catch (Exception e) {
					parseRetCode(result);
					throw new HttpException(4, e.getMessage(), e);
				}
				if (!ok) {
					parseRetCode(result);
					throw new HttpException(4, "peo");
				}
				notifySuccess();
				// The cache file is written only after a successful notice, so an inline listener
				// exception skips the write.
				if (saveCache) {
					writeCache(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				HttpRequestTask.this.errorCode = toErrorCode(e);
				clearResponseCache();
				notifyFailure();
				getMonitor().logError(e);
			} finally {
				// Closing sets buffer to null, so the next run of this task starts with an empty
				// buffer.
				closeBuffer();
			}

		}

	};

}
