/*
 * Screen that lets the user pick a video and previews it in a VideoFacePrinterView paired with a
 * landmarks file. The compose button opens a system picker under request code 66. onActivityResult
 * turns the chosen URI into a path and builds a VideoSource: its id is the file name's hash, and
 * its landmarks path is a ".lmks" file at the external storage root, created empty if absent. The
 * source is then handed to the preview, which is resumed; onDestroy stops it.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.fusion.VideoFacePrinterView;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;

import java.io.File;
import java.io.IOException;

public class GenerateLMKSActivity extends BaseActivity {

  private VideoFacePrinterView printerView;
  private TopNavigatorBar navigatorBar;
  private RecyclerView photoRecyclerView;
  private Button composeButton;

  /**
   * Holds the most recently picked video source.
   */
  private VideoSource lmksInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.acitivity_gen_lmks);

    // Tints the status bar with the video fusion colour.
    com.statusbar.util.StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color_video_fusion), false);

    navigatorBar = (TopNavigatorBar) findView(R.id.navigator_top_bar);
    printerView = (VideoFacePrinterView) findView(R.id.preview_view);
    photoRecyclerView = (RecyclerView) findView(R.id.photo_recycler_view);
    composeButton = (Button) findView(R.id.btn_compose);

    // Navigator bar content
    TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
    config.backIconRes = R.drawable.btn_back_white_selector;
    config.backText = "";
    // Back closes the screen; the right action does nothing.
    config.listener = new TopNavigatorBar.NavigatorListener() {
      @Override
      public void onBackClick() {
        finish();
      }

      @Override
      public void onRightClick() {
      }
    };
    navigatorBar.setupNavigator(config);
    navigatorBar.setBackgroundColor(getResources().getColor(R.color.transparent));

    composeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openVideoPicker();
      }
    });
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    printerView.stop();
  }

  /**
   * 打开Video选择器，选择视频
   */
  private void openVideoPicker() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("video/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    try {
      // The request code 66 must match the case handled in onActivityResult.
      startActivityForResult(
          Intent.createChooser(intent, "Select a video to preview"),
          66);

    } catch (ActivityNotFoundException ex) {
      Toast.makeText(this, "Please install a File Manager.",
          Toast.LENGTH_SHORT).show();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 66:
        if (resultCode == RESULT_OK) {
          // The data intent is read only when the result is RESULT_OK. The URI is turned into a
          // file path by FileUtils.getPath, and everything below uses that path.
          String videoPath = FileUtils.getPath(this, data.getData());
          File videoFile = new File(videoPath);
          String videoName = videoFile.getName();

          // 初始化videoInfo
          VideoSource material = new VideoSource();
          material.videoPath = videoPath;

          // 以文件名的哈希值作为ID
          material.id = videoName.hashCode() ;

          // 生成相应的lmks文件名
          String lmksName = videoFile.getName().replace(".", "_") + ".lmks";
          material.landmarksPath = Environment.getExternalStorageDirectory() + "/" + lmksName;
          File lmksFile = new File(material.landmarksPath);
          // An existing landmarks file is left untouched; if creation fails, the error is only
          // printed and setup continues.
          if (!lmksFile.exists()) {
            try {
              lmksFile.createNewFile();
            } catch (IOException ei) {
              ei.printStackTrace();
            }
          }

          lmksInfo = material;
          // The aspect ratio and source are set before resume is called.
          printerView.setAspectRatio(4, 3);
          printerView.setVideoInfo(lmksInfo);
          printerView.resume();
        }

        break;
          
      default:
        break;
    }
  }

}
