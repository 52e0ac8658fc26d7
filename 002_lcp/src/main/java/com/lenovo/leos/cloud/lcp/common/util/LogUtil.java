/*
 * Thin wrappers over android.util.Log that default to the "LCP" tag; String.valueOf logs a null
 * message as the text "null".
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.util.Log;

/** The SDK's log, under one tag unless a tag is given. */
public final class LogUtil {
    private static final String TAG = "LCP";

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * The throwable's own text becomes the message, and the throwable is passed again so its stack
     * trace is logged.
     */
    public static void w(Throwable t) {
        Log.w(TAG, String.valueOf(t), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
