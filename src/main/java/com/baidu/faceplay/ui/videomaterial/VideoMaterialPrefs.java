/*
 * Keeps the material screen's small persistent state in the private vm_prefs store: the visited
 * and download-finished lists as strings, and one copy flag per video URL.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;

import com.taldatec.common.prefs.PrefsBase;

public class VideoMaterialPrefs extends PrefsBase {

    private VideoMaterialPrefs(Context context) {
        super(context, "vm_prefs", Context.MODE_PRIVATE);
    }

    /**
     * volatile together with the double check in getInstance makes only one instance get created
     * across threads.
     */
    private static volatile VideoMaterialPrefs instance;

    /**
     * 通过单例模式或者实例化VideoMaterialPrefs对象
     * 
     * @param context context
     * @return VideoMaterialPrefs
     */
    public static VideoMaterialPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoMaterialPrefs.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not keep the first
                    // caller's activity.
                    instance = new VideoMaterialPrefs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 获取浏览的列表
     * 
     * @return 浏览列表
     */
    public String getVisitList() {
        return getString("vm_visit_list");
    }

    /**
     * 设置浏览的列表
     * 
     * @param value 浏览列表
     */
    public void setVisitList(String value) {
        putString("vm_visit_list", value);
    }

    /**
     * 记录是否已经缓存了指定URL中的内容
     * 
     * @param url url
     * @param cached 是否已缓存
     */
    public void setCopyCached(String url, boolean cached) {
        // Each URL gets its own key by prefixing it with copy_cache, so flags for different videos
        // do not share a key.
        putBoolean("copy_cache" + url, cached);
    }
    
    public String getDownloadFinishList() {
        return getString("vm_dfinish_list");
    }
    
    public void setDownloadFinishList(String value) {
        putString("vm_dfinish_list", value);
    }

    /**
     * 是否已经缓存了指定URL中的内容
     * 
     * @param url url
     * @return true 是,false否
     */
    public boolean isCopyCached(String url) {
        return getFlag("copy_cache" + url);
    }
}
