/*
 * Fans out one request's lifecycle events to up to three receivers, always in the same order: the
 * task's own listener when it is set, then for prepare, data, cache end and error the request's
 * ResponseCallback, then the request's TaskLog monitor. onPrepare opens the monitor record and, in
 * debug mode, stamps the start time. onCacheEnd stamps the end time and logs the cost. Both
 * onCacheEnd and onError call logFinished to close the record.
 */
package com.taldatec.download2;

import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;

public class CallbackDispatcher implements RequestListener {

    @Override
    public void onStart(Task task, HttpRequest req) {
    	if(task.listener != null) task.listener.onStart(task, req);
    }

    @Override
    public void onResponseCode(Task task, HttpRequest req, int code) {
    	if(task.listener!= null) task.listener.onResponseCode(task, req, code);
    	// The monitor records the response only after the task listener has seen the status code.
    	req.getMonitor().logResponse();
    }

    @Override
    public void onUploadProgress(Task task, HttpRequest req, long uploadedLength, long contentLength) {
    	if(task.listener != null) task.listener.onUploadProgress(task, req, uploadedLength, contentLength);
    }

    @Override
    public void onError(Task task, HttpRequest req, ErrorType errorType, Throwable throwable) {
    	if(task.listener != null) task.listener.onError(task, req, errorType, throwable);
        // Stack traces are printed only in debug builds; the error is still passed on below either
        // way.
        if(GlobalConfig.debug){
        	throwable.printStackTrace();
        }

    	// HttpRequest swaps a released request's callback for a no-op, so after release this call
    	// reaches nothing.
    	ResponseCallback rc = req.getCallback();
    	if(rc!=null){
    		rc.onError(req, errorType);
    	}
    	req.getMonitor().logError(throwable);
    	// The monitor is finished after recording the error.
    	req.getMonitor().logFinished();
    }

    @Override
    public void onStateChange(Task task, HttpRequest req, RequestTypes.ConnectionState connectionState) {
    	if(task.listener != null) {
		    task.listener.onStateChange(task, req, connectionState);
		}
		// Only the connected state is recorded on the monitor; connecting, disconnect and unknown
		// go only to the task listener.
		if(connectionState == RequestTypes.ConnectionState.STATE_CONNECTED) {
			req.getMonitor().logConnected();
		}
    }
    
    @Override
	public void onCacheStart(Task task, HttpRequest req, boolean fromCache) {
		if(task.listener != null) task.listener.onCacheStart(task, req, fromCache);
	}

    @Override
    public void onData(Task task, HttpRequest req, byte[] data, int bytes,boolean fromCache) {
    	if(task.listener != null){
    		task.listener.onData(task, req, data, bytes,fromCache);
    	}
    	ResponseCallback rc = req.getCallback();
    	if(rc!=null){
    		rc.onData(req, data, bytes);
    	}
    }

	@Override
	public void onFinish(Task task, HttpRequest req) {
		if(task.listener != null) task.listener.onFinish(task, req);
	}

	@Override
	public void onPrepare(Task task, HttpRequest req) {
		if(task.listener != null){
			task.listener.onPrepare(task, req);
		}
		if(GlobalConfig.debug){
			// The start time is set only in debug mode, matching the debug-only end time and cost
			// log in onCacheEnd.
			req.setStartTime(System.currentTimeMillis());
		}
		ResponseCallback rc = req.getCallback();
    	if(rc!=null){
    		rc.onStart(req);
    	}
    	// This opens the monitor record that onCacheEnd or onError later closes with logFinished.
    	req.getMonitor().logRequestStart(req.getUrl());
	}

	@Override
	public void onCacheEnd(Task task, HttpRequest req, boolean fromCache) {
		if(task.listener !=null){
			task.listener.onCacheEnd(task, req, fromCache);
		}
		if(GlobalConfig.debug){
			req.setEndTime(System.currentTimeMillis());
			// Cost is end minus start in milliseconds; for example, a start of 1000 and an end of
			// 1350 logs 350.
			Log.d(task.getTag(), "task <<" + req.getUrl() + " >> cost time:" + (req.getEndTime()-req.getStartTime()));
		}
		ResponseCallback rc = req.getCallback();
    	if(rc!=null){
    		// The callback's onFinish is driven from cache end, not from onFinish, which only
    		// reaches the task listener.
    		rc.onFinish(req);
    	}
    	req.getMonitor().logFinished();
	}

	@Override
	public void onUploadStart(Task task, HttpRequest req) {
		if(task.listener != null) task.listener.onUploadStart(task, req);
	}

	@Override
	public void onCancel(Task task, HttpRequest req) {
		if(task.listener != null) task.listener.onCancel(task, req);
	}

}
