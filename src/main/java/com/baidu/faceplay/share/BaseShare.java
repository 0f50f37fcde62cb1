/*
 * Runs the common flow for posting to a social network. share stores the activity, content,
 * adapter and callback, then postToNetwork asks the adapter to post and passes this object as the
 * listener. Results come back through the overridden a and b methods and lead to onShareFailed or
 * onShareSuccess. Those dismiss the loading dialog, show a toast, tell the caller's callback and
 * call release, so one instance serves one share at a time. Subclasses override getShareType,
 * getExtras and getContent to shape the post.
 */
package com.baidu.faceplay.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.faceplay.common.view.widget.CustomDialog;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

public abstract class BaseShare implements ShareStrategy, ShareCallback,
  com.github.gorbin.asne.core.a.a_2, com.github.gorbin.asne.core.a.b_2 {

  private static final String TAG = BaseShare.class.getSimpleName();
  protected ShareContent shareContent;
  protected ShareCallback shareCallback;
  protected Activity activity;
  private CustomDialog progressDialog;
  /**
   * The handler is tied to the main looper, so the timeout runs on the UI thread. Message 1 is the
   * timeout: it cancels the pending post and reports failure, which also releases the share.
   */
  private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1:
        Logger.d(TAG, "share timeout");
        socialNetwork.cancelPost(getShareType());
        onShareFailed(getType(), "Share Timeout!");
        break;
      }
    }
  };

  /**
   * 开启loading图
   */
  private void showLoading() {
    //只针对推特分享
    if (getType() == 1) {
      // The dialog is created on the first show after each release and cannot be cancelled. The
      // 30-second timeout is queued each time it is shown.
      if (progressDialog == null) {
        progressDialog = new CustomDialog(activity, 2);
        progressDialog.setTitle(R.string.loading_dialog_txt).setCancelable(false);
      }
      progressDialog.show();
      //设定超时时间不超过30S
      timeoutHandler.sendEmptyMessageDelayed(1, 30 * 1000);
    }
  }

  /**
   * 关闭loading图
   */
  private void dismissLoading() {
  	if (progressDialog != null) {
  		progressDialog.dismiss();		
  	}
    // Removing message 1 cancels the pending timeout, so a result that arrives within 30 s is not
    // followed by a second, timeout failure.
    timeoutHandler.removeMessages(1);
  }

  protected ShareTargetAdapter socialNetwork;

  protected boolean requiresLogin() {
    return false;
  }

  protected int getShareType() {
    return 0;
  }

  protected Bundle getExtras() {
    return new Bundle();
  }

  protected void postToNetwork() {
    Logger.d(TAG, "postMessageToSocialNetwork");
    showLoading();
    socialNetwork.postMessage(getShareType(), getExtras(),
      getContent(), this);
  }

  protected String getContent() {
    return null;
  }

  /**
   * Logs the id as a login success, then posts right away, which carries the flow on to the
   * network post.
   */
  @Override
  public void a(int socialNetworkID) {
    Log.d(TAG, "socialNetworkID:" + socialNetworkID + " login success");
    postToNetwork();
  }

  /**
   * Reports failure using errorMessage as the message passed on to the caller's callback.
   */
  @Override
  public void a(int socialNetworkID, String requestID,
    String errorMessage, Object error) {
    Log.d(TAG, "socialNetworkID : " + socialNetworkID
      + ",requestID : " + requestID
      + ",msg : " + errorMessage);
    onShareFailed(getType(), errorMessage);
  }

  /**
   * A completed post becomes onShareSuccess with this strategy's type key.
   */
  @Override
  public void b(int socialNetworkID) {
    Log.d(TAG, "post success");
    onShareSuccess(getType());
  }

  @Override
  public void share(Activity activity,
    ShareContent shareContent, ShareTargetAdapter targetAdapter,
    ShareCallback shareCallback, Object... args) {
    Logger.d(TAG, "start");
    // Every per-share field is overwritten before posting, replacing whatever an earlier share
    // left.
    this.shareContent = shareContent;
    this.socialNetwork = targetAdapter;
    this.activity = activity;
    this.shareCallback = shareCallback;
    postToNetwork();
  }

  protected void showToast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onShareFailed(int type, String msg) {
    dismissLoading();
    // Needs activity to still be set, which holds only until release runs.
    showToast(activity.getString(R.string.share_failed));
    if (shareCallback != null) {
      shareCallback.onShareFailed(getType(), msg);
    }
    // Releasing after notifying ends this share by clearing the activity, callback, adapter and
    // dialog.
    release();
  }

  @Override
  public void onShareSuccess(int type) {
    dismissLoading();
    showToast(activity.getString(R.string.share_success));
    if (shareCallback != null) {
      shareCallback.onShareSuccess(type);
    }
    release();
  }

  @Override
  public void release() {
    Logger.d(TAG, "release");
    // References are dropped so the strategy, which ShareManager caches, does not keep the
    // activity between shares. shareContent is left as it is.
    activity = null;
    shareCallback = null;
    socialNetwork = null;
    progressDialog = null;
  }

}
