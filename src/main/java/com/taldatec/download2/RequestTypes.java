/*
 * Holds the connection-state and HTTP-method enums shared by requests and listeners.
 */
package com.taldatec.download2;

public class RequestTypes {

	public enum ConnectionState {
		STATE_CONNECTING,
		STATE_CONNECTED,
		STATE_DISCONNECT,
		STATE_UNKNOWN
	};
	
	public enum HttpMethod {
		METHOD_GET,
		METHOD_POST
	}
}
