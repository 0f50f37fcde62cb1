package com.baidu.faceplay.download;

import com.baidu.faceplay.ui.videomaterial.download.VideoMaterialDownloadTask;
import com.taldatec.download.manager.ResType;

/**
 * 下载类型与下载任务对应关系
 */
public class DownloadConfig {
    /** 视频贴图 */
    public static final ResType VIDEO_MATERIAL
            = new ResType("videomaterial", 1, VideoMaterialDownloadTask.class);
    /** all supported resType */
    public static final ResType[] ALL_TYPES = {VIDEO_MATERIAL};
}
