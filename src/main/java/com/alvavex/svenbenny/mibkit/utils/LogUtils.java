package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Writes the kit's messages to the Android log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void warnMessage(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs a caught exception that the caller recovers from.
     */
    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
