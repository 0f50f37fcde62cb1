/*
 * Static logging front over android.util.Log. log, debug and info go through d and i, which stay
 * silent unless GlobalConfig.debug is set. logToFile also appends to a file in the directory given
 * by setLogDir. Each message passes through String.valueOf, so a null message is logged as "null".
 */
package com.taldatec.common.log;

import android.util.Log;

import com.taldatec.common.file.IoUtils;
import com.taldatec.common.utils.GlobalConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging over android.util.Log. Debug and info lines are written only while
 * GlobalConfig.debug is on; warnings and errors always.
 */
public class Logger {
    private static final String TAG = "Logger";
    /**
     * Null until setLogDir is called; until then, logToFile writes to logcat only.
     */
    private static File logDir;

    /** Where logToFile writes; nothing is written to a file before it is set. */
    public static void setLogDir(File dir) {
        logDir = dir;
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (GlobalConfig.debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (GlobalConfig.debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /** Appends a time-stamped line to fileName in the log dir, in debug builds only. */
    public static synchronized void logToFile(String fileName, String msg) {
        // The logcat line comes first, with fileName as its tag, so it appears in debug mode even
        // when no log dir is set.
        d(fileName, msg);
        if (!GlobalConfig.debug || logDir == null) {
            return;
        }
        // The directory is created on each call if absent. If that fails, the FileWriter below
        // throws an IOException, which is caught and logged as a warning.
        logDir.mkdirs();
        Writer writer = null;
        try {
            // The second argument opens the file in append mode, so lines accumulate across calls.
            // The synchronized method keeps two threads from interleaving their writes to it.
            writer = new FileWriter(new File(logDir, fileName), true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "logToFile failed: " + e);
        } finally {
            // Closing also flushes the buffered text, and it runs even after a failed write.
            IoUtils.close(writer);
        }
    }
}
