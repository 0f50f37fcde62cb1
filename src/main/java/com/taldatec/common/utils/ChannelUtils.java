/*
 * Resolves the app's channel string. getChannel reads a manifest meta-data value, falls back to an
 * assets file, normalizes the result and caches it statically. It returns "unknown" when both
 * sources are empty or on any exception. getOriginChannel fixes the first channel seen, trying
 * preferences, then a per-package file on external storage, then getChannel. It writes any known
 * value back to the file and preferences so later launches read the same value.
 */
package com.taldatec.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.common.file.FileUtils;
import com.taldatec.common.prefs.PrefsHelper;

import java.io.File;

public class ChannelUtils {

    /**
     * Relative to the external storage root; each package's file inside it is named after the
     * package.
     */
    private static final String CHANNEL_FILE_DIR = "mobolibs/common/.channel/";
    private static String channel;
    private static String originChannel;

    private static String getChannelDir() {
        final StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getPath());
        sb.append("/");
        sb.append(CHANNEL_FILE_DIR);
        return sb.toString();
    }

    /**
     * 读取manifest中的meta-data(name="com.mobolibs.common.channel")，为空时读取assets中的channel
     * @return 失败返回 unknown，成功获得channel名字
     */
    public static String getChannel(final Context context) {
        try {
            String ret = "unknown";
            // A failed lookup leaves the cache empty, so the next call tries the meta-data and
            // assets again.
            if (TextUtils.isEmpty(channel)) {
                channel = CommonUtils.getMetaData(context, "com.mobolibs.common.channel");
                if (TextUtils.isEmpty(channel)) {
                    channel = FileUtils.readAssetString(context, "channel");
                }
                if (TextUtils.isEmpty(channel)) {
                    if (GlobalConfig.debug) {
                        Log.w("ChannelUtils", "Assets file and the meta data are empty!");
                    }
                    return ret;
                }
                channel = normalizeChannel(channel);
            }
            if (GlobalConfig.debug) {
                Log.d("ChannelUtils", "get Channel: " + channel);
            }
            ret = channel;
            return ret;
        } catch (Exception e) {
            if (GlobalConfig.debug) {
                Log.w("ChannelUtils", "get Channel cause exception: ", e);
            }
        }
        return "unknown";
    }

    private static String normalizeChannel(String channel) {
        // Example: a string longer than 64 characters is cut to its first 63, and "my channel"
        // becomes "my_channel" because spaces, newlines and tabs become underscores.
        channel = channel.trim();
        if (channel.length() > 64) {
            channel = channel.substring(0, 63);
        }
        channel = channel.replaceAll("[ \n\t]", "_");
        return channel;
    }

    private static boolean saveChannelFile(final Context context, final String channel) {
        final File f = new File(getChannelDir());
        // Creates the directory when missing. A failed mkdirs or write returns false, and
        // getOriginChannel ignores the result.
        if (!f.isDirectory() && !f.mkdirs()) {
            return false;
        }

        if (!FileUtils.writeFile(getChannelFilePath(context), channel)) {
            return false;
        }

        return true;
    }

    /**
     * 只返回第一次调用时候的渠道号，后续所有调用均返回相同渠道号
     * priority: 1.SharedPreferences; 2.SDCARD; 3.ASSET; 4.unknown
     * @param c
     * @return 渠道标识
     */
    public static String getOriginChannel(final Context c) {
        // Once set, even to "unknown", this value is returned for the rest of the process.
        if (!TextUtils.isEmpty(originChannel)) {
            return originChannel;
        }

        final PrefsHelper ph = PrefsHelper.getInstance(c);
        String channel = ph.getOriginChannel();
        // A stored "unknown" is treated as missing, so the next source is tried.
        if (TextUtils.isEmpty(channel) || TextUtils.equals(channel, "unknown")) {
            channel = readChannelFile(c);
            if (TextUtils.isEmpty(channel) || TextUtils.equals(channel, "unknown")) {
                channel = getChannel(c);
                if (GlobalConfig.debug) {
                    Log.d("ChannelUtils", "getOriginChannel from ASSETS: " + channel);
                }
                // "unknown" is never written to the file or to preferences.
                if (!TextUtils.equals(channel, "unknown")) {
                    saveChannelFile(c, channel);
                }
            } else {
                // File contents are normalized the same way as meta-data and assets values.
                channel = normalizeChannel(channel);
                if (GlobalConfig.debug) {
                    Log.d("ChannelUtils", "getOriginChannel from SDCARD: " + channel);
                }
            }
            if (!TextUtils.equals(channel, "unknown")) {
                ph.setOriginChannel(channel);
            }
        } else {
            if (GlobalConfig.debug) {
                Log.d("ChannelUtils", "getOriginChannel from PREFS: " + channel);
            }
        }
        originChannel = channel;
        return originChannel;
    }

    /**
     * 获取由SharedPreferences记录的渠道号
     * @return 渠道标识
     */
    public static String getChannelFromPrefs(final Context context) {
        // Returns the sub-channel kept in preferences, which the lookups above neither read nor
        // write.
        final PrefsHelper ph = PrefsHelper.getInstance(context);
        return ph.getSubChannel();
    }

    private static String getChannelFilePath(final Context context) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getChannelDir());
        sb.append(context.getPackageName());
        return sb.toString();
    }

    private static String readChannelFile(final Context context) {
        final String path = getChannelFilePath(context);
        // Returns null when the file is absent, which getOriginChannel treats like an empty value.
        if (FileUtils.fileExists(path)) {
            return FileUtils.readFile(path);
        }
        return null;
    }
}
