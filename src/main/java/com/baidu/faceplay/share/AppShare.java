/*
 * Shares to one named app, or through the system chooser, with an ACTION_SEND intent. share
 * expects args of a package name and a ShareMode. TEXT sends the messenger content's text and link
 * as plain text, while the other modes attach a local file as video. MORE opens a chooser and
 * needs no installed app. The other modes target the given package only when it is installed, and
 * otherwise show a toast.
 */
package com.baidu.faceplay.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.faceplay.common.storage.NetUtils;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

import java.io.File;

/**
 * Msg : 分享至指定App, 或弹出应用选择分享
 */
public class AppShare extends BaseShare {

  private static final String TAG = AppShare.class.getSimpleName();
  /** 分享模式 */
  public enum ShareMode {
    TEXT,
    VIDEO,
    MORE
  }
  private ShareMode shareMode;
  private String packageName;
  @Override
  public int getType() {
    // 11 is the key ShareManager registers this class under, and the one SharePanel.shareToApp
    // requests.
    return 11;
  }
  
  @Override
  public void share(Activity activity, ShareContent shareContent,
          ShareTargetAdapter targetAdapter, ShareCallback shareCallback,
          Object... args) {
      Logger.d(TAG, "AppShare share");
      //获取传入的参数
      if (args != null && args.length == 2
              && args[0] instanceof String && args[1] instanceof ShareMode) {
          shareMode = (ShareMode) args[1];
          packageName = (String) args[0];
      } else {
          //目前应该只传递2个参数进来
          NetUtils.logMessage("app share args is wrong.");
      }
      //查看应用是否已经安装或者分享予他人
      if (shareMode == ShareMode.MORE || isAppInstalled(activity, packageName)) {
          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType(shareMode == ShareMode.TEXT ? "text/plain" : "video/*");
          if (shareMode == ShareMode.TEXT) {
              //text share, use TwitterContent share to other
              sharingIntent.putExtra(Intent.EXTRA_TITLE, shareContent.getUrl());
              sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent.getTwitterContent().getText() + " " + shareContent.getTwitterContent().getLink());
          } else {
              //video share
              sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareContent.getTitle())));
              sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent.getUrl());
          }
          sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
          if (shareMode == ShareMode.MORE) {
              try {
                  // Exceptions from launching the chooser are caught and only logged.
                  activity.startActivity(Intent.createChooser(sharingIntent, ""));
              } catch (Exception e) {
                  Logger.d(TAG, "start activity error");
              } 
          } else {
              // setPackage limits intent resolution to that one app, so no chooser appears.
              sharingIntent.setPackage(packageName);  
              activity.startActivity(sharingIntent);
          }
      } else {
          Toast.makeText(activity, R.string.not_install_app, Toast.LENGTH_SHORT).show();  
      }
  }
  
  /**
   * Returns true only when the package manager resolves the name. A null or empty name returns
   * false without a lookup, and NameNotFoundException also gives false.
   */
  public boolean isAppInstalled(Context context, String packagename) {   
      boolean isAppInstalled = false;   
      if (!TextUtils.isEmpty(packagename)) {   
          try {
              context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);   
              isAppInstalled = true;   
          } catch (PackageManager.NameNotFoundException e) {}
      }   
       
      return isAppInstalled;   
  }

  @Override
  public void release() {
      // Clears the base references first, then this mode and package, so the next share must pass
      // both again.
      super.release();
      packageName = null;
      shareMode = null;
  }
}
