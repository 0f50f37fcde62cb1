package com.taldatec.download2;

/**
 * Collects a task's log between begin and end; reset clears it.
 */
public interface TaskLog {
	public void begin();
	public void info(String info);
	public void error(Throwable throwable);
	public void end();
	public void reset();
}
