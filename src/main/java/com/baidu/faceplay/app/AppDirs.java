package com.baidu.faceplay.app;

import android.os.Environment;

import com.baidu.faceplay.common.storage.StorageUtils;
import com.taldatec.common.app.AppContext;

import java.io.File;

public class AppDirs {

    static {
        // 创建一些常用的目录
        new File(getRootDir()).mkdirs();
        new File(getRootChildPath("faceimage")).mkdirs();
        new File(getRootChildPath("facevideo")).mkdirs();

        new File(getCacheChildPath("face_photo")).mkdirs();

        new File(getCacheChildPath("video_material")).mkdirs();
        new File(getCacheChildPath("material_cache")).mkdirs();
    }

    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/fantasy/fancyu";
    }

    public static String getRootChildPath(String child) {
        return AppDirs.getRootDir() + File.separator + child;
    }

    public static String getCacheDir() {
        return StorageUtils.getDiskCacheDir(AppContext.get(), true).getAbsolutePath();
    }

    public static String getCacheChildPath(String child) {
        return AppDirs.getCacheDir() + File.separator + child;
    }
}
