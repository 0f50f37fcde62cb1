/*
 * Download action handler for materials. It only passes the context and action listener through to
 * TaskActionHandler and adds no behavior of its own.
 */
package com.baidu.faceplay.download;

import android.content.Context;

import com.taldatec.download.manager.TaskActionHandler;

/**
 * 素材下载调动
 */
public class MaterialDownloadTask extends TaskActionHandler {

    public MaterialDownloadTask(Context context, TaskActionHandler.ActionListener onActionListener) {
        super(context, onActionListener);
    }
}
