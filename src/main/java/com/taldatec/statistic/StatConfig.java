/*
 * Holds the settings the statistics agent reads: a Builder collects them with defaults, and the
 * constructor copies every Builder field and then validates. Construction fails unless userId
 * passes StatUtils.checkNotEmpty and baseUrl passes StatUtils.isHttpUrl, the latter throwing
 * IllegalArgumentException. The config exposes only getters, so its values are fixed once built,
 * and StatAgent keeps the instance it is given at init.
 */
package com.taldatec.statistic;

import android.content.Context;
import android.text.TextUtils;

import com.taldatec.statistic.encrypt.EncryptType;
import com.taldatec.statistic.util.StatUtils;

public class StatConfig {
    /**
     * Used only to name the base URL in the validation message.
     */
    private static final String baseUrlParam = "baseRequestUrl";
    private Context context;
    private String baseUrl;
    /**
     * These initializers are always overwritten by the constructor, which copies every field from
     * the Builder, so the Builder's defaults are the ones that take effect.
     */
    private String userId = "";
    private String channel = "";
    private String originChannel = "";
    private String appKey = "";
    private String deviceId = "";
    private String appVersion = "";
    private String secret = "";

    private String extra = "";
    private EncryptType encryptMethod = EncryptType.NONE;

    private boolean debugMode = false;
    private boolean autoUpload = true;

    private boolean realtime = true;
    private boolean logEnabled = true;

    /**
     * All fields are copied before validation, so the checks see final values, including Builder
     * defaults for anything never set; if a check throws, no config is returned.
     */
    public StatConfig(Builder builder) {
        context = builder.context;
        appKey = builder.appKey;
        encryptMethod = builder.encryptMethod;
        debugMode = builder.debugMode;
        autoUpload = builder.autoUpload;
        realtime = builder.realtime;
        logEnabled = builder.logEnabled;
        baseUrl = builder.baseUrl;
        appVersion = builder.appVersion;
        secret = builder.secret;
        extra = builder.extra;
        channel = builder.channel;
        originChannel = builder.originChannel;
        deviceId = builder.deviceId;
        userId = builder.userId;

        // userId defaults to "" in the Builder and setUserId ignores empty input, so this check
        // sees "" whenever no non-empty id was ever set.
        StatUtils.checkNotEmpty(userId, "userId");

        // Checked here rather than in setBaseUrl, so an invalid URL is only reported when build()
        // is called.
        if (!StatUtils.isHttpUrl(baseUrl)) {
            throw new IllegalArgumentException(
                    baseUrlParam + " is not a valid Http URL: " + baseUrl);
        }
    }

    /**
     * 获取日志Url
     */
    public String getBaseUrl() {
        return baseUrl;
    }


    /**
     * 获取用户id
     */
    public String getUserId() {
        return userId;
    }


    /**
     * 获取渠道
     */
    public String getChannel() {
        return channel;
    }

    /**
     * 获取原始渠道
     */
    public String getOriginChannel() {
        return originChannel;
    }

    /**
     * 获取应用key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * 获取应用版本
     */
    public String getAppVersion() {
        return appVersion;
    }


    /**
     * 获取秘钥
     */
    public String getSecret() {
        return secret;
    }


    /**
     * 获取加密类型
     */
    public EncryptType getEncryptMethod() {
        return encryptMethod;
    }

    /**
     * 是否自动上报数据
     */
    public boolean isAutoUpload() {
        return autoUpload;
    }

    /**
     * 是否实时上报事件
     */
    public boolean isRealtime() {
        return realtime;
    }


    /**
     * 是否启用日志
     */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 获取Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 是否为调试模式
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public String getExtra() {
        return extra;
    }


    /**
     * Every String field starts as "" and every String setter ignores null and empty input, since
     * TextUtils.isEmpty is true for both, so a value once set can't be cleared through its setter;
     * the boolean and encryption setters store exactly what they are given.
     */
    public static class Builder {
        private Context context;
        private String baseUrl = ""; //日志基础url
        private String userId = ""; // 用户id

        private String channel = "";
        private String originChannel = "";


        private String appKey = "";
        private String appVersion = "";
        private String secret = "";
        private String deviceId = "";
        private EncryptType encryptMethod = EncryptType.NONE;
        private boolean debugMode = false;
        private boolean logEnabled = true;
        private boolean autoUpload = true;
        private boolean realtime = true;


        private String extra = "";

        /**
         * The Context is kept as given and later handed back by getContext, which
         * StatAgent.getSignMd5 uses.
         */
        public Builder(Context context) {
            this.context = context;
        }


        /**
         * Stored as given; StatAgent.getEncryptMode turns this type into the numeric mode
         * HttpUploader uses to choose gzip.
         */
        public Builder setEncryptMethod(EncryptType encryptType) {
            this.encryptMethod = encryptType;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            if (!TextUtils.isEmpty(baseUrl)) {
                this.baseUrl = baseUrl;
            }
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        /**
         * Each call creates a new StatConfig from the Builder's current values, so one Builder can
         * produce several configs.
         */
        public StatConfig build() {
            return new StatConfig(this);
        }

        /**
         * Calling setUserId(null) or setUserId("") after a real id keeps the earlier id.
         */
        public Builder setUserId(String userId) {
            if (!TextUtils.isEmpty(userId)){
                this.userId = userId;
            }
            return this;
        }

        /**
         * 是否自动上报数据
         */
        public Builder setAutoUpload(boolean autoUpload) {
            this.autoUpload = autoUpload;
            return this;
        }

        /**
         * 是否实时上报事件
         */
        public Builder setRealtime(boolean realtime) {
            this.realtime = realtime;
            return this;
        }

        public Builder setAppKey(String appKey) {
            if (!TextUtils.isEmpty(appKey)){
                this.appKey = appKey;
            }
            return this;
        }

        /**
         * 是否启用日志
         */
        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder setChannel(String channel) {
            if (!TextUtils.isEmpty(channel)) {
                this.channel = channel;
            }
            return this;
        }

        public Builder setOriginChannel(String originChannel) {
            if (!TextUtils.isEmpty(originChannel)) {
                this.originChannel = originChannel;
            }
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            if (!TextUtils.isEmpty(appVersion)) {
                this.appVersion = appVersion;
            }
            return this;
        }

        public Builder setSecret(String secret) {
            if (!TextUtils.isEmpty(secret)) {
                this.secret = secret;
            }
            return this;
        }


        public Builder setExtra(String extra) {
            if (!TextUtils.isEmpty(extra)){
                this.extra = extra;
            }
            return this;
        }


    }
}
