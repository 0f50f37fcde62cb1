/*
 * Stand-in for the social sign-in library's login listener, com.github.gorbin.asne.core.a.a_2
 * (shortened names kept, as the app implements them). There is no account on this machine, so a
 * sign-in only ever ends in the error call.
 */
package com.github.gorbin.asne.core.a;

public interface a_2 {

    /**
     * Login succeeded on the network with this id.
     */
    void a(int socialNetworkId);

    /**
     * The request failed: network id, request id, message, extra data.
     */
    void a(int socialNetworkId, String requestId, String errorMessage, Object data);
}
