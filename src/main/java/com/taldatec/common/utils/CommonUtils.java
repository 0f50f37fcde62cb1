/*
 * Static helpers for an Android app: a device identifier cached in memory and preferences, app
 * meta-data and version lookups, MD5 hex digests of files, strings and byte arrays, a dotted
 * version comparison, URL scheme and storage checks, and a main-process test. The three MD5
 * methods share bytesToHex for formatting, and needsUpdate relies on the private compareVersion.
 * The identifier, version code and version name are kept in static fields, so after the first
 * successful lookup later calls skip the system or preferences query.
 */
package com.taldatec.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.common.prefs.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class CommonUtils {

    /**
     * Guards only the last step of getUUID, where a new value is produced and saved, so concurrent
     * first callers don't both produce and store one.
     */
    private static final Object uuidLock = new Object();
    /**
     * volatile so a value written under the lock is seen by threads reading it outside the lock;
     * null or empty means not yet resolved.
     */
    private volatile static String uuid = null;

    public static String getUUID(Context context) {
        long startTime = 0;
        if (GlobalConfig.verbose) {
            Log.d("MUtils", "initUUID start");
            startTime = System.currentTimeMillis();
        }
        // Lookup order is memory, then preferences, then a new value; each later step runs only
        // when the one before gave an empty string.
        if (TextUtils.isEmpty(uuid)) {
            PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
            uuid = prefsHelper.getUuid();
            if (TextUtils.isEmpty(uuid)) {
                synchronized (uuidLock) {
                    // Checked again inside the lock because another thread may have filled it
                    // while this one waited.
                    if (TextUtils.isEmpty(uuid)) {
                        uuid = com.baidu.a.a.c.a_2.a(context);
                        // Persisted so later calls in a new process read it from preferences
                        // instead of producing it again.
                        prefsHelper.setUuid(uuid);
                    }
                }
            }
        }
        if (GlobalConfig.verbose) {
            Log.d("MUtils", "getUUID: " + uuid);
            Log.d("MUtils", "getUUID take millis: " + (System.currentTimeMillis() - startTime));
        }
        return uuid;
    }

    public static String getMetaData(Context context, String name) {
        String val = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                val = appInfo.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * 计算给定文件的MD5
     */
    public static String md5File(File file) {
        String md5 = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // Maps the whole file read-only in one go; any failure, such as a missing file, is
            // printed and the method returns null.
            MappedByteBuffer byteBuffer = stream.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(byteBuffer);
            md5 = bytesToHex(md5Digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    /**
     * 把给定的字符串求MD5
     */
    public static String md5String(String string) {
        String md5;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes());
            md5 = bytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the result is the decimal hashCode, possibly negative, so it
            // is neither hex nor 32 characters long.
            md5 = String.valueOf(string.hashCode());
        }
        return md5;
    }

    /**
     * bytes to hex string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder md5sb = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 gives 255 and
            // "ff"; a one-digit result such as 10 giving "a" gets a leading zero, so each byte
            // yields exactly two lowercase hex characters, 32 for an MD5 digest.
            String temp = Integer.toHexString(0xFF & bytes[i]);
            if (temp.length() == 1) {
                md5sb.append('0');
            }
            md5sb.append(temp);
        }
        return md5sb.toString();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * True when remoteVersion is null or empty, false when localVersion is empty, otherwise true
     * only if local compares lower; e.g. local "1.2" vs remote "1.10": 1 - 1 = 0, then 2 - 10 = -8
     * < 0, so true.
     */
    public static boolean needsUpdate(final String localVersion, final String remoteVersion) {
        boolean needsUpdate = true;
        if (!TextUtils.isEmpty(remoteVersion)) {
            if (TextUtils.isEmpty(localVersion)) {
                needsUpdate = false;
            } else if (compareVersion(localVersion, remoteVersion) >= 0) {
                needsUpdate = false;
            }
        }
        return needsUpdate;
    }

    /**
     * -1 means not yet read; a successful lookup caches the code here.
     */
    public static int versionCode = -1; // 默认为-1

    public static int getVersionCode(Context context) {
        if (versionCode != -1) {
            return versionCode;
        } else {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                if (info != null) {
                    versionCode = info.versionCode;
                    return versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Failure returns 0 without caching, so the next call retries the lookup.
        return 0;
    }

    private static int compareVersion(final String v1, final String v2) {
        final int maxComponentsAllowed = 4;
        int result = 0;
        String[] v1Split = v1.split("\\.");
        String[] v2Split = v2.split("\\.");
        for (int level = 0; level < maxComponentsAllowed; level++) {
            int value1 = 0;
            int value2 = 0;
            if (v1Split.length > level) {
                try {
                    value1 = Integer.parseInt(v1Split[level]);
                } catch (NumberFormatException nfe) {
                    // initial value
                }
            }
            if (v2Split.length > level) {
                try {
                    value2 = Integer.parseInt(v2Split[level]);
                } catch (NumberFormatException nfe) {
                    // initial value
                }
            }
            result = value1 - value2;
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Unlike md5String, returns null when MD5 is unavailable.
     */
    public static String md5Bytes(byte[] bytes) {
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            md5 = bytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * The scheme comparison is case-sensitive, so only lowercase "http" or "https" gives true; a
     * null url gives false.
     */
    public static boolean isHttpUrl(String url) {
        boolean isHttpUrl = false;
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    isHttpUrl = true;
                }
            }
        }
        return isHttpUrl;
    }

    /**
     * Cached only when non-empty; a null versionName from the package info is returned but the
     * next call looks it up again.
     */
    public static String versionName;

    public static String getVersionName(Context context) {
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        } else {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                if (info != null) {
                    versionName = info.versionName;
                    return versionName;
                }
            } catch (PackageManager.NameNotFoundException ne) {
                ne.printStackTrace();
            }
            // Lookup failure returns an empty string, not null, and nothing is cached.
            return "";
        }
    }

    public static boolean isMainProcess(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // The main process is the one named after the package; an unknown name counts as the
        // main process.
        if (processes != null) {
            // Also yields true when the process list is null or holds no entry for this pid.
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }
}
