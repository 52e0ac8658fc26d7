/*
 * Closes any number of cursors in one call, skipping a null array, null entries and cursors
 * already closed.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.database.Cursor;

/** Cursor helpers. */
public final class DBUtil {
    private DBUtil() {
    }

    public static void close(Cursor... cursors) {
        if (cursors == null) {
            return;
        }
        for (Cursor c : cursors) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
}
