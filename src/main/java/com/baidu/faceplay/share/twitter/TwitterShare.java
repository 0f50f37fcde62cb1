/*
 * Tweets the text content followed by its link to network 1 through the social sign-in library;
 * share type key 1 (BaseShare shows its loading dialog and timeout for this type).
 */
package com.baidu.faceplay.share.twitter;

import com.baidu.faceplay.share.BaseShare;

public class TwitterShare extends BaseShare {

    @Override
    public int getType() {
        return 1;
    }

    @Override
    protected int getShareType() {
        return 1;
    }

    @Override
    protected String getContent() {
        MessengerShareContent content = shareContent.getTwitterContent();
        return content.getText() + " " + content.getLink();
    }
}
