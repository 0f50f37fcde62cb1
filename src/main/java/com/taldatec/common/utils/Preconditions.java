package com.taldatec.common.utils;

/**
 * Argument checks that throw at once: NullPointerException naming the hint for null,
 * IllegalArgumentException with the message for false.
 */
public class Preconditions {
	/**
	 * do not allow null objects! 
	 */
	public static void checkNotNull(Object obj, String hint){
		if(obj == null){
			throw new NullPointerException("["+hint +"] argument should not be null!");
		}
	}
	
	public static void checkArgument(boolean expression, String errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
}
