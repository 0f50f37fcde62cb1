/*
 * Formats byte counts as short size strings and progress text, and routes work onto the Android
 * main thread. formatSize clamps negatives and hands off to formatBytes, which scales by 1024 and
 * picks a unit and decimal pattern. formatProgress joins two such sizes, and showToast and
 * runOnMainThread share one main-looper Handler.
 */
package com.taldatec.download.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.taldatec.common.app.AppContext;

import java.util.Locale;

public class DisplayUtils {
    /**
     * Built at class load on the main looper, so anything posted from any thread runs on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Locale brazilLocale = new Locale("pt", "BR");

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static String formatSize(long size) {

        if (size < 0) {
            size = 0;
        }

        // The first attempt uses the default locale and no rounding; formatBytes produces no
        // number when AppContext gives a null context.
        String s = formatBytes(AppContext.getContext(), size, false, "", null);
        try {
            Locale locale = Locale.getDefault();
            // When the default locale's country is ID, the text is rebuilt with the pt-BR locale;
            // any exception here keeps the first result.
            if (s.contains("") && "ID".equals(locale.getCountry())) {

                s = formatBytes(AppContext.getContext(), size, false, "", brazilLocale);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }


        return s;
    }

    public static String formatProgress(long value, long total) {

        if (value < 0) value = 0;
        if (total < 0) total = 0;

        // A value above the total yields null rather than text, so callers must handle null;
        // negatives were already clamped to zero.
        if (value > total) {
            return null;
        } else {
            String s1 = formatSize(value), s2 = formatSize(total);
            StringBuilder sb = new StringBuilder();
            sb.append(s1);
            sb.append(" / ");
            sb.append(s2);
            return sb.toString();
        }
    }

    private static String formatBytes(Context context, long bytes, boolean roundUp, String space, Locale locale) {
        String value;
        if (context == null) {
            return "";
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }


        float result = bytes;
        String suffix = "B";

        // Each step moves up one unit once the value exceeds 900, dividing by 1024. Example: 950
        // bytes becomes 0.93 KB, and 1,500,000 bytes becomes 1464.84 KB, then 1.43 MB.
        if (result > 900) {
            suffix = "KB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "MB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "GB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "TB";
            result = result / 1024;
        }
        if (result > 900) {
            suffix = "PB";
            result = result / 1024;
        }

        // Without roundUp, values below 100 keep two decimals (1.43). With roundUp, values under
        // 10 keep one and values under 100 keep none. Values of 100 or more always print with no
        // decimals.
        String format = "%.2f";
        if (result < 1) {
            format = "%.2f";
        } else if (result < 10) {
            if (roundUp) {
                format = "%.1f";
            } else {
                format = "%.2f";
            }
        } else if (result < 100) {
            if (roundUp) {
                format = "%.0f";
            } else {
                format = "%.2f";
            }
        } else {
            format = "%.0f";
        }

        // The locale decides the decimal separator, for example a comma under pt-BR.
        String number = String.format(locale, format, result);
        try {
            value = number + space + suffix;
        } catch (Exception e) {

            value = "0.00" + space + suffix;
        }

        return value;
    }

    /**
     * The toast is built later on the main thread from the context's application context, so
     * context must still be non-null when the post runs.
     */
    public static void showToast(final Context context, final CharSequence message, final int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, duration).show();
            }
        });
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main looper the runnable runs inline and synchronously; otherwise it is queued
        // and this returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
