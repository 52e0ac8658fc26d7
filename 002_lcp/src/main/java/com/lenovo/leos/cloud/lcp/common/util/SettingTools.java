/*
 * Reads and writes typed values in one private shared-preferences file named lcp_settings; every
 * call opens that file through prefs, so callers need only a Context and a key.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own settings, kept in the app's shared preferences. */
public final class SettingTools {
    private static final String PREFS = "lcp_settings";

    private SettingTools() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app, and every read and write uses this one name,
        // so all of them see the same store.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static String readString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static int readInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long readLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and blocks until the value is stored, so a save on the main
        // thread waits for the disk; the returned success flag is dropped.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
