/*
 * Stand-in for the social sign-in library's posting listener, com.github.gorbin.asne.core.a.b_2
 * (shortened names kept, as the app implements them). There is no account on this machine, so a
 * post is never made.
 */
package com.github.gorbin.asne.core.a;

public interface b_2 {

    /**
     * The post went out on the network with this id.
     */
    void b(int socialNetworkId);
}
