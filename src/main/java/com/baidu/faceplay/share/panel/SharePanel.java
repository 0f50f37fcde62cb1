/*
 * Wires six share icons inside the given view to one click handler that hands the current share
 * content to a ShareHelper. Clicks do nothing until setShareContent supplies content. Each
 * recognised icon maps to a target string, which is passed to ShareHelper.shareToApp and then
 * reported to the optional ShareListener. reset releases the helper.
 */
package com.baidu.faceplay.share.panel;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.faceplay.share.ShareContent;
import com.fantasy.fancyu.R;

public class SharePanel implements View.OnClickListener{
    private View rootView;
    private com.baidu.faceplay.share.SharePanel shareHelper;
    private ShareContent shareContent;
    private ShareListener listener;

    /**
     * Every id looked up here must exist in the given view's layout, because the returned views
     * are used without a null check.
     */
    public SharePanel(Activity activity, View view){
        rootView = view;
        shareHelper = new com.baidu.faceplay.share.SharePanel(activity);
        ImageView facebook = (ImageView) rootView.findViewById(R.id.share_facebook);
        ImageView twitter = (ImageView) rootView.findViewById(R.id.share_twitter);
        ImageView instagram = (ImageView) rootView.findViewById(R.id.share_instagram);
        ImageView messenger = (ImageView) rootView.findViewById(R.id.share_messager);
        ImageView whatsapp = (ImageView) rootView.findViewById(R.id.share_whatsapp);
        ImageView more = (ImageView) rootView.findViewById(R.id.share_more);
        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);
        instagram.setOnClickListener(this);
        messenger.setOnClickListener(this);
        whatsapp.setOnClickListener(this);
        more.setOnClickListener(this);
    }

    public void reset(){
        shareHelper.release();
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the same target string that was passed to shareToApp, after that call returns.
     */
    public interface ShareListener{
        void onShare(String packageName);
    }

    /**
     * Keeping the content in this object is what enables onClick, and handing it to the helper
     * gives the share calls their payload.
     */
    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
        shareHelper.setShareContent(this.shareContent);
    }

    @Override
    public void onClick(View v) {
        // With no content a click does nothing, and the listener is not called either.
        if(shareContent == null){
            return;
        }
        // Stays null for any view id the switch does not handle, so the listener is not notified
        // for such clicks.
        String packageName = null;
        switch (v.getId()){
            case R.id.share_facebook:
                shareHelper.shareToApp("com.facebook.katana");
                packageName = "com.facebook.katana";
                break;
            case R.id.share_messager:
                shareHelper.shareToApp("com.facebook.orca");
                packageName = "com.facebook.orca";
                break;
            case R.id.share_more:
                // "more" is not a package name but the value handed to the helper for this icon,
                // and the listener receives the same string.
                shareHelper.shareToApp("more");
                packageName = "more";
                break;
            case R.id.share_twitter:
                shareHelper.shareToApp("com.twitter.android");
                packageName = "com.twitter.android";
                break;
            case R.id.share_instagram:
                shareHelper.shareToApp("com.instagram.android");
                packageName = "com.instagram.android";
                break;
            case R.id.share_whatsapp:
                shareHelper.shareToApp("com.whatsapp");
                packageName = "com.whatsapp";
                break;
        }
        if(packageName != null && listener != null){
            listener.onShare(packageName);
        }
    }
}
