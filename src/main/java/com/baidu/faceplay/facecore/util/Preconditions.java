/*
 * Argument checks that throw without a message; checkNotNull returns its argument so it can be
 * used inline.
 */
package com.baidu.faceplay.facecore.util;

public final class Preconditions {

	public static <T> T checkNotNull(T arg) {
		if (arg == null) {
			throw new NullPointerException();
		}
		return arg;
	}

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

}
