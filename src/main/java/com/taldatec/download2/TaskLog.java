package com.taldatec.download2;

/**
 * Records a request's timing and outcome, from logRequestStart to logFinished.
 */
public interface TaskLog {
	public void logConnected();
	public void logRequestStart(String action);
	public void logError(Throwable throwable);
	public void logResponse();
	public void logFinished();
}
