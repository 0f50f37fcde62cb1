/*
 * Exposes one process-wide StatConfig and two reporters through static methods, so callers record
 * events and read settings without holding references. init must run first: every getter and
 * recording method dereferences the static fields it sets, and only isLogEnabled tolerates a
 * missing config. Recording calls go to the event reporter, activation and alive reports go to the
 * user reporter, and getEncryptMode derives the mode that HttpUploader uses to choose gzip.
 */
package com.taldatec.statistic;

import android.content.Context;

import com.taldatec.statistic.encrypt.EncryptType;
import com.taldatec.statistic.event.EventReporter;
import com.taldatec.statistic.report.UserReporter;
import com.taldatec.statistic.util.StatPrefs;
import com.taldatec.statistic.util.StatUtils;

public class StatAgent {

    /**
     * Set by init from the reporters' getInstance singletons; null until then.
     */
    private static EventReporter eventReporter;
    private static UserReporter userReporter;

    private static StatConfig config;

    public static String getBaseUrl() {
        return config.getBaseUrl();
    }

    public static void init(Context context, StatConfig config) {
        // The config is stored before the preference helper and reporters are initialized, so code
        // they run can already read it through these getters; calling init again replaces the
        // config and reassigns both reporters.
        StatAgent.config = config;
        //初始化 sp 工具
        StatPrefs.getInstance().init(context);
        //初始化事件存储
        eventReporter = EventReporter.getInstance().init(context);
        //初始化用户存储
        userReporter = UserReporter.getInstance().init(context);
    }

    /**
     * Delegates to the event reporter; fails with NullPointerException if init has not run.
     */
    public static void append(String event) {
        eventReporter.countEvent(event);
    }

    public static void setValue(String key, String value) {
        // Unlike append, this keeps a string value under a key through recordStringList.
        eventReporter.recordStringList(key, value);
    }

    public static void appendWithValue(String event, int value) {
        eventReporter.recordIntList(event, value);
    }

    public static String getUserId() {
        return config.getUserId();
    }


    public static String getChannel() {
        return config.getChannel();
    }

    public static String getAppKey() {
        return config.getAppKey();
    }

    public static String getDeviceId() {
        return config.getDeviceId();
    }

    public static String getAppVersion() {
        return config.getAppVersion();
    }


    public static String getOriginChannel() {
        return config.getOriginChannel();
    }

    public static String getSecret() {
        return config.getSecret();
    }

    public static String getExtra() {
        return config.getExtra();
    }

    public static EncryptType getEncryptMethod() {
        return config.getEncryptMethod();
    }


    /**
     * 获取加密模式
     * 调试模式下 AES 返回 4，XOR 返回 5；1、4、5 均以 gzip 压缩上传
     */
    public static int getEncryptMode() {
        int encryptMode;

        EncryptType encryptType = getEncryptMethod();
        // Outside debug mode, or for any type other than AES and XOR, the type's own code is
        // returned unchanged; XOR with debug off returns XOR's code, with debug on it returns 5.
        encryptMode = encryptType.getCode();

        if (isDebugMode()
                && (encryptType == EncryptType.AES || encryptType == EncryptType.XOR)) {
            encryptMode = encryptType == EncryptType.AES
                    ? 4 : (encryptType == EncryptType.XOR ? 5 : encryptMode);
        }

        return encryptMode;
    }

    public static boolean isDebugMode() {
        return config.isDebugMode();
    }

    public static boolean isAutoUpload() {
        return config.isAutoUpload();
    }

    public static boolean isRealtime() {
        return config.isRealtime();
    }

    public static boolean isLogEnabled() {
        // Robolectric builds the manifest's receivers (StatReceiver reads this when its class
        // loads) before Application.onCreate has called init.
        return config != null && config.isLogEnabled();
    }

    /**
     * Triggers an activation report on the user reporter.
     */
    public static void reportActivation(){
        userReporter.reportActivation();
    }

    /**
     * Triggers an alive report on the user reporter.
     */
    public static void reportAlive(){
        userReporter.reportAlive();
    }

    public static String getSignMd5() {
        Context context = config.getContext();
        // Uses the Context captured by the Builder, so this also needs init to have run.
        return StatUtils.getSignMd5Myself(context, null);
    }

}
