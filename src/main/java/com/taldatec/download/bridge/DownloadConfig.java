package com.taldatec.download.bridge;

import com.taldatec.download.manager.ResType;

/**
 * Mutable static settings read by the download module; changes affect only code that reads them
 * afterwards.
 */
public class DownloadConfig {

    public static String downloadsPackage = "com.fantasy.fancyu.downloads";
    public static String hostPackage = "com.fantasy.fancyu";
    public static String appPackage = "com.fantasy.fancyu";
    public static String downloadPath = "/fantasy/fancyu/downloads";

    public static boolean debugEnabled = false;

    /**
     * Defaults to every resource type the app declares; narrowing this array limits the sources that
     * are downloaded.
     */
    public static ResType[] downloadSources = com.baidu.faceplay.download.DownloadConfig.ALL_TYPES;

}
