/*
 * Static logging helpers that tag each message with the calling file's name and prefix it as
 * "AVCore[method:line]", e.g. "AVCore[onFrame:42]started". The caller's details are kept in shared
 * static fields between capture and formatting.
 */
package com.baidu.faceplay.facecore.util;

import android.util.Log;

public class AVLog {
	static int lineNumber;
	static String methodName;
	static String fileName;

	static boolean enabled = true;

	/**
	 * Index 0 is the logging method that created the Throwable, so index 1 is its caller.
	 */
	private static void captureCaller(StackTraceElement[] ste) {
		fileName = ste[1].getFileName();
		methodName = ste[1].getMethodName();
		lineNumber = ste[1].getLineNumber();
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void error(String message) {
		if (isEnabled()) {
			captureCaller(new Throwable().getStackTrace());
			Log.e(fileName, formatMessage(message));
		}
	}

	public static void warn(String message) {
		if (isEnabled()) {
			captureCaller(new Throwable().getStackTrace());
			Log.w(fileName, formatMessage(message));
		}
	}

	public static void verbose(String message) {
		if (isEnabled()) {
			captureCaller(new Throwable().getStackTrace());
			Log.v(fileName, formatMessage(message));
		}
	}

	public static void debug(String message) {
		if (isEnabled()) {
			captureCaller(new Throwable().getStackTrace());
			Log.d(fileName, formatMessage(message));
		}
	}

	public static void info(String message) {
		if (isEnabled()) {
			captureCaller(new Throwable().getStackTrace());
			Log.i(fileName, formatMessage(message));
		}
	}

	private static String formatMessage(final String message) {
		StringBuffer b = new StringBuffer();
		b.append("AVCore");
		b.append("[");
		b.append(methodName);
		b.append(":");
		b.append(lineNumber);
		b.append("]");
		b.append(message);
		return b.toString();
	}
}
