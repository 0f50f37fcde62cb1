/*
 * Static helpers for the statistics code: package version and signing-certificate digest lookups
 * with caching, Base64 and hex encoding, argument and permission checks, and network state queries
 * through ConnectivityManager. The version code and name are cached in static fields after the
 * first successful PackageManager lookup. The signature digest is cached in StatPrefs, so
 * StatPrefs must be initialized before getSignMd5Myself runs.
 */
package com.taldatec.statistic.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.taldatec.statistic.StatAgent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StatUtils {

    /**
     * -1 means not looked up yet. A failed lookup leaves it at -1, so the next call tries again
     * while the failing call returns 0.
     */
    private static int cachedVersionCode = -1;
    private static String cachedVersionName;

    public static int getVersionCode(Context context) {
        int ret = 0;

        if (cachedVersionCode != -1) {
            ret = cachedVersionCode;
        } else {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                if (info != null) {
                    cachedVersionCode = info.versionCode;
                    ret = cachedVersionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns null when the package is not found; with logging on, the lookup time is logged in
     * nanoseconds together with the flags.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flag) {
        long start = 0;
        if (StatAgent.isLogEnabled()) {
            start = System.nanoTime();
        }
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, flag);
        } catch (PackageManager.NameNotFoundException e) {
            if (StatAgent.isLogEnabled()) {
                Log.e("MsUtils", "getPackageInfo error:" + e.getMessage() + " flag=" + flag);
            }
        }

        if (StatAgent.isLogEnabled()) {
            long end = System.nanoTime();
            Log.d("MsUtils", "getPackageInfo take(ns) " + (end - start) + " flag=" + flag);
        }
        return packageInfo;
    }

    /**
     * Groups TelephonyManager subtypes into coarse generations. LTE gets its own label, and any
     * subtype not listed here, including newer ones, becomes UNKNOWN.
     */
    private static String toNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The digest is computed once and kept in StatPrefs. A stored empty string counts as absent,
     * so an empty result is computed again on the next call. The first signature of the given
     * PackageInfo is used when there is one; otherwise the signatures are fetched for this app's
     * package.
     */
    public static String getSignMd5Myself(Context context, PackageInfo packageInfo) {
        long start = 0;
        if (StatAgent.isLogEnabled()) {
            start = System.nanoTime();
        }
        StatPrefs stPref = StatPrefs.getInstance();
        String signMd5 = stPref.getSignMd5();
        if (TextUtils.isEmpty(signMd5)) {
            if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                signMd5 = md5(packageInfo.signatures[0].toByteArray());
            } else {
                signMd5 = getPackageSignMd5(context, context.getPackageName());
            }
            stPref.setSignMd5(signMd5);
        }
        if (StatAgent.isLogEnabled()) {
            long end = System.nanoTime();
            Log.d("MsUtils", "getMyselfSignMd5 take(ns) " + (end - start));
        }
        return signMd5;
    }

    /**
     * Hashes only the first signing certificate, and returns "" when the package or its signatures
     * cannot be read.
     */
    public static String getPackageSignMd5(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName,
                PackageManager.GET_SIGNATURES);
        if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
            return md5(packageInfo.signatures[0].toByteArray());
        }
        return "";
    }

    /**
     * A null or empty string is returned unchanged. NO_PADDING drops the trailing '=' characters
     * and NO_WRAP keeps the output on one line.
     */
    public static String base64Encode(String str) {
        String ret = str;
        if (!TextUtils.isEmpty(str)) {
            ret = Base64.encodeToString(str.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return ret;
    }

    /**
     * Masks each byte with 0xFF so negative bytes map to 0–255, then pads single-digit values. For
     * example, byte -1 gives "ff" and byte 10 gives "0a", so each byte always becomes two
     * lowercase hex characters.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Throws IllegalArgumentException naming the argument when item is null or empty.
     */
    public static void checkNotEmpty(String item, String argumentName) {
        if (TextUtils.isEmpty(item)) {
            throw new IllegalArgumentException("[" + argumentName + "]"
                    + " argument should not be empty!");
        }
    }

    /**
     * Only a non-empty name is cached, so an empty or missing versionName is looked up again on
     * every call; the result is null when the package declares no versionName.
     */
    public static String getVersionName(Context context) {
        String ret = "";

        if (!TextUtils.isEmpty(StatUtils.cachedVersionName)) {
            ret = StatUtils.cachedVersionName;
        } else {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                if (info != null) {
                    StatUtils.cachedVersionName = info.versionName;
                    ret = StatUtils.cachedVersionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null if the MD5 algorithm is
     * unavailable.
     */
    public static String md5(byte[] bytesOfMessage)  {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytesOfMessage);
            digest = StatUtils.toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Below API 23 (M) permissions are granted at install time, so the method returns true without
     * a runtime check.
     */
    public static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(
                        context,
                        permission
                ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isHttpUrl(String url){
        boolean isHttpUrl = false;
        if(url!=null){
            Uri uri = Uri.parse(url);
            if(uri!=null){
                String scheme = uri.getScheme();
                if(scheme!=null&&(scheme.equals("http")||scheme.equals("https"))){
                    isHttpUrl = true;
                }
            }
        }
        return isHttpUrl;
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context is treated as offline; otherwise only an active network that reports
        // itself connected counts.
        if (context == null) {
            return false;
        }

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Returns NONETWORK, WIFI, a mobile generation label, or UNKNOWN for any other transport.
     * TD-SCDMA is matched by subtype name before the numeric mapping and labelled 3G.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONETWORK";
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            if ("TD-SCDMA".equals(info.getSubtypeName())) {
                return "3G";
            }
            return toNetworkTypeName(info.getSubtype());
        }

        return "UNKNOWN";
    }
}
