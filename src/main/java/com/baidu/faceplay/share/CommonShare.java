/*
 * Generic text share. It builds a plain-text ACTION_SEND with the URL as title and the messenger
 * content's text and link, joined by a space, as body. It then opens the system chooser through
 * ActivityUtils. It bypasses BaseShare's post, loading and callback flow completely.
 */
package com.baidu.faceplay.share;

import android.app.Activity;
import android.content.Intent;

import com.taldatec.common.app.ActivityUtils;
import com.taldatec.common.log.Logger;

/**
 * Msg : 分享至通用App
 */
class CommonShare extends BaseShare {

  private static final String TAG = CommonShare.class.getSimpleName();

  @Override
  public int getType() {
    // 10 is the key ShareManager registers and SharePanel's more button requests.
    return 10;
  }

  @Override
  public void share(Activity activity, ShareContent shareContent,
    ShareTargetAdapter targetAdapter, ShareCallback shareCallback,
    Object... args) {
      Logger.d(TAG, "common share");
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TITLE, shareContent.getUrl());
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent.getTwitterContent().getText() + " " + shareContent.getTwitterContent().getLink());
      // setFlags replaces any existing flags with NEW_TASK alone.
      sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
      ActivityUtils.startActivity(activity, Intent.createChooser(sharingIntent, shareContent.getUrl()));
  }
}
