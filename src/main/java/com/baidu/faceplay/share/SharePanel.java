/*
 * Entry point for sharing. The caller sets the content, then calls shareByType or shareToApp, or
 * wires one of the click listeners. shareByType asks ShareManager for the cached strategy and
 * hands it this panel's activity, content, adapter, callback and any extra args. It remembers the
 * strategy so release can clear it. The one-argument constructor leaves the adapter and callback
 * null, so strategies receive null for both.
 */
package com.baidu.faceplay.share;

import android.app.Activity;
import android.view.View;

import com.baidu.faceplay.common.storage.NetUtils;
import com.fantasy.fancyu.R;

/**
 * 分享面板. 分享自己封装实现
 * 
 * 直接调用shareByType即可实现分享
 *
 */
public class SharePanel {

    private static final String TAG = SharePanel.class.getSimpleName();
    private Activity activity;
    private ShareContent shareContent;
    private ShareTargetAdapter targetAdapter;
    private ShareCallback shareCallback;
    private ShareButtonListener dialog;
    private boolean isDialogMode;
    private ShareStrategy currentShare;

    /**
     * Maps three button ids to type keys 4, 1 and 10. Any other id passes -1, which has no
     * registered strategy, so only a log message results. The dialog is dismissed after every
     * click.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	switch (v.getId()) {
                case R.id.facebook_btn:
                	shareByType(4);
                    break;
                case R.id.twitter_btn:
                	shareByType(1);
                    break;
                case R.id.more_btn:
                	shareByType(10);
                    break;
                default:
                	shareByType(-1);
                    break;
            }
            dismissDialog();
        }
    };

	/**
	 * Maps each button id to a package name for AppShare, and "more" selects the chooser mode.
	 * Unknown ids only dismiss the dialog.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.facebook_btn:
				shareToApp("com.facebook.katana");
				break;
			case R.id.twitter_btn:
				shareToApp("com.twitter.android");
				break;
			case R.id.more_btn:
				shareToApp("more");
				break;
			case R.id.instagram_btn:
				shareToApp("com.instagram.android");
				break;
			case R.id.messenger_btn:
				shareToApp("com.facebook.orca");
				break;
			case R.id.whatsapp_btn:
				shareToApp("com.whatsapp");
				break;

			default:
				break;
			}
			dismissDialog();
		}
	};

    private void dismissDialog() {
        // The isShowing check turns dismissing an absent or hidden dialog into a no-op.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Releases only the last strategy used. Because ShareManager caches strategies, this clears
     * the shared instance's references too.
     */
    public void release() {
        dismissDialog();
        if (currentShare != null) {
        	currentShare.release();
        }
        activity = null;
    }

    public SharePanel(Activity activity) {
        this.activity = activity;
        isDialogMode = true;
    }

    public SharePanel(Activity activity, ShareTargetAdapter targetAdapter, ShareCallback shareCallback) {
        this.activity = activity;
        this.targetAdapter = targetAdapter;
        this.shareCallback = shareCallback;
        isDialogMode = false;
    }

    /**
     * Varargs are forwarded untouched. For type 11 they must be (String, ShareMode) as AppShare
     * expects.
     */
    public void shareByType(int type, Object... args) {
        currentShare = ShareManager.getInstance().findShareByType(type);
        if (currentShare != null) {
       	 	currentShare.share(activity, shareContent, targetAdapter, shareCallback, args);
        } else {
            NetUtils.logMessage("can't find share imp!  share type : " + type); 
        }
    }

    /**
     * set share content
     */
    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    public void shareToApp(String packageName) {
   	    // Any name other than "more" selects VIDEO, so text mode is never chosen through this
   	    // path.
   	    shareByType(11, packageName, "more".equals(packageName) ? AppShare.ShareMode.MORE : AppShare.ShareMode.VIDEO);
    }

}
