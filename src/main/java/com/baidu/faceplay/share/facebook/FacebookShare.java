/*
 * Posts the Facebook content (text, with its link in the extras) to network 4 through the social
 * sign-in library; share type key 4.
 */
package com.baidu.faceplay.share.facebook;

import android.os.Bundle;

import com.baidu.faceplay.share.BaseShare;

public class FacebookShare extends BaseShare {

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected int getShareType() {
        return 4;
    }

    @Override
    protected Bundle getExtras() {
        Bundle extras = new Bundle();
        extras.putString("link", shareContent.getFacebookContent().getUrl());
        return extras;
    }

    @Override
    protected String getContent() {
        return shareContent.getFacebookContent().getText();
    }
}
