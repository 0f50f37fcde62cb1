/*
 * The contract each share type implements: share performs it, release clears its state, and
 * getType gives its registry key.
 */
package com.baidu.faceplay.share;

import android.app.Activity;

interface ShareStrategy {

  void share(Activity activity, ShareContent shareContent, ShareTargetAdapter targetAdapter, ShareCallback shareCallback, Object... args);

  void release();
  
  int getType();
}
