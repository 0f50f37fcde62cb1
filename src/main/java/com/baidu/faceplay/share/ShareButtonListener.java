/*
 * A full-screen dialog that is also a click listener. Each click goes to clickListener when one is
 * set and is otherwise ignored. The FullScreenDialog constructor is passed null.
 */
package com.baidu.faceplay.share;

import android.view.View;

import com.baidu.faceplay.common.view.widget.FullScreenDialog;

/**
 * 弹窗监听类
 */
public class ShareButtonListener extends FullScreenDialog implements View.OnClickListener {

  private View.OnClickListener clickListener;

  @Override
  public void onClick(View v) {
    if (clickListener != null) {
      clickListener.onClick(v);
    }
  }

  protected ShareButtonListener() {
    super(null);
  }

}
