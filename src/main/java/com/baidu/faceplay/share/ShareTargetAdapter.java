/*
 * The app's side of the social sign-in library: posts a message to the network with the given id
 * (4 Facebook, 1 Twitter) for the signed-in account and reports back to the listener. The library
 * here is a stand-in with no account on this machine, so every post ends in the listener's error
 * call, which BaseShare reports as a failed share.
 */
package com.baidu.faceplay.share;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.github.gorbin.asne.core.a.a_2;
import com.github.gorbin.asne.core.a.b_2;
import com.taldatec.common.lifecycle.TaskCollector;

public class ShareTargetAdapter {

    public ShareTargetAdapter(FragmentManager fragmentManager, TaskCollector taskCollector) {
    }

    public <L extends a_2 & b_2> void postMessage(int networkId, Bundle extras, String message, L listener) {
        listener.a(networkId, null, "no account signed in", null);
    }

    /**
     * Nothing is ever pending, as no post is sent.
     */
    public void cancelPost(int networkId) {
    }
}
