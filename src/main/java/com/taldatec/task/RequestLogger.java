/*
 * Collects timing and result figures for one HttpRequest as the engine calls its TaskLog hooks,
 * and on logFinished derives phase durations from them. logRequestStart decides whether the run is
 * recorded and clears the previous figures. logConnected, logResponse, logError and logFinished
 * record times and messages only while enabled is set.
 */
package com.taldatec.task;

import android.text.TextUtils;
import android.util.Log;

import com.taldatec.statistic.util.StatUtils;
import com.taldatec.common.utils.GlobalConfig;
import com.taldatec.download2.HttpRequest;
import com.taldatec.download2.TaskLog;

public class RequestLogger implements TaskLog {

	static boolean DEBUG = GlobalConfig.debug;

	private int errorCode, httpCode;
	private long startTime, dnsEndTime, connectTime, responseTime, finishTime, dataSize;
	private boolean cacheEnabled, hitCache;
	private int contentSize;
	private String serverIp = "";
	private String action, errorMsg = "";
	private String errorRetCode, errorRetMsg;
	private HttpRequest task;
	private volatile boolean enabled;

	public RequestLogger(HttpRequest task) {
		// -3 marks that no DNS time was recorded; reportStats passes values that are not positive
		// through unchanged.
		dnsEndTime = -3L;
		this.task = task;
	}

	/**
	 * 目前不做处理, 原样返回
	 */
	private static String normalizeAction(String action) {
		return action;
	}

	/**
	 * -1 marks timestamps and sizes not yet recorded.
	 */
	private void reset() {
		startTime = 0;
		dnsEndTime = -3L;
		connectTime = -1;
		responseTime = -1;
		finishTime = -1;
		dataSize = -1;
		errorCode = 0;
		httpCode = -1;
		errorMsg = "";
		serverIp = "";
		contentSize = -1;
		errorRetCode = "";
		errorRetMsg = "";
	}

	private boolean isEnabled() {
		// Always false, so logRequestStart never enables logging and the other hooks do nothing.
		return false;
	}

	private void reportStats() {
		String networkType = StatUtils.getNetworkType(task.getContext());
		action = normalizeAction(action);

		long dnsTime, connectTime, responseTime, totalTime;

		// Each phase is measured from the last positive mark before it. Example: start 1000, DNS
		// end 1020, connect 1050, response 1200 and finish 1300 give dns 20, connect 30, response
		// 150 and total 300. With DNS end still -3, dns is -3 and connect is measured from start,
		// giving 50.
		if (this.dnsEndTime > 0) {
			dnsTime = this.dnsEndTime - startTime;
		} else {
			dnsTime = this.dnsEndTime;
		}

		long time = this.dnsEndTime > 0 ? this.dnsEndTime : startTime;
		connectTime = this.connectTime > 0 ? this.connectTime - time : this.connectTime;
		if (this.connectTime > 0) {
			time = this.connectTime;
		}

		responseTime = this.responseTime > 0 ? this.responseTime - time : this.responseTime;
		totalTime = this.finishTime - this.startTime;

		String statsId = HttpTaskManager.getInstance().getStatsId();
		if (DEBUG) {
			Log.d("HttpTaskLogger", "stat " + statsId + " httpCode:" + httpCode + " errorCode:" + errorCode + " dnsCost:" + dnsTime
					+ " connectCost:" + connectTime + " responseCost:" + responseTime + " totalCost:" + totalTime + " action:" + action + " dataSize:"
					+ dataSize + " network:" + networkType + " svrIp:" + serverIp + " errorMsg:" + errorMsg + " cacheEnabled:" + cacheEnabled
					+ " hitCache:" + hitCache + " contentSize:" + contentSize + " errorRetCode:" + errorRetCode + " errorRetMsg:" + errorRetMsg);
		}
		new StringBuilder().append(this.action).append("|").append(this.errorCode).append("|").append(this.httpCode).append("|").append(totalTime).append("|")
				.append(networkType).append("|").append("").append("|").append(dnsTime).append("|").append(connectTime).append("|").append(responseTime)
				.append("|").append(dataSize).append("|").append(serverIp).append("|").append(errorMsg).append("|").append(cacheEnabled ? 1 : 0).append("|")
				.append(hitCache ? 1 : 0).append("|").append(contentSize).append("|").append(errorRetCode).append("|").append(errorRetMsg);
	}

	@Override
	public void logConnected() {
		if (enabled) {
			connectTime = System.currentTimeMillis();
			if (DEBUG) {
				Log.d("HttpTaskLogger", "logConnected " + task);
			}
		}
	}

	@Override
	public void logRequestStart(String action) {
		// The action is stored even when recording is off. enabled is evaluated again at every
		// request start, and the earlier figures are cleared only when it is true.
		this.action = action;
		enabled = this.isEnabled();
		if (this.enabled) {
			reset();
			startTime = System.currentTimeMillis();
			if (DEBUG) {
				Log.d("HttpTaskLogger", "logRequestStart " + task);
				Log.d("OkHttpEngine", "logRequestStart " + System.currentTimeMillis());
			}
		}
	}

	@Override
	public void logError(Throwable throwable) {
		if (enabled) {
			if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
				String msg = throwable.getMessage();
				// Messages longer than 60 characters keep their first 60; a null or empty message
				// is stored as "x".
				errorMsg = (msg != null && msg.length() > 60) ? msg.substring(0, 60) : msg;
			} else {
				errorMsg = "x";
			}
			// For an HttpRequestTask, the retCode and retMsg captured by parseRetCode are copied,
			// with retMsg cut to 60 characters.
			if (task instanceof HttpRequestTask) {
				HttpRequestTask hrt = (HttpRequestTask) task;
				errorRetCode = hrt.getRetCode();
				String msg = hrt.getRetMsg();
				errorRetMsg = (msg != null && msg.length() > 60) ? msg.substring(0, 60) : msg;
			}
			if (DEBUG) {
				Log.d("HttpTaskLogger", "logError " + task);
			}
		}
	}

	@Override
	public void logResponse() {
		if (enabled) {
			responseTime = System.currentTimeMillis();
			if (DEBUG) {
				Log.d("HttpTaskLogger", "logResponse " + task);
				Log.d("OkHttpEngine", "logResponse " + System.currentTimeMillis());
			}
		}
	}

	@Override
	public void logFinished() {
		if (enabled) {
			finishTime = System.currentTimeMillis();
			// Reads the final figures from the task before reportStats derives the durations.
			errorCode = task.getErrorCode();
			httpCode = task.getStatusCode();
			dataSize = task.getBytesDownloaded();
			serverIp = task.getServerIp();
			cacheEnabled = task.hasMaxAge();
			hitCache = task.isFromCache();
			contentSize = task.getContentLength();
			if (DEBUG) {
				Log.d("HttpTaskLogger", "logFinished " + task);
			}
			reportStats();
		}
	}

}
