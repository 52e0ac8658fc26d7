/*
 * A process-wide singleton holds the application context and one LenovoId built from it. init
 * returns the existing instance unless it was made from another application context, in which case
 * both are replaced.
 */
package com.lenovo.leos.cloud.lcp;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.LenovoId;

/** The SDK's shared state: set up once with the app's context. */
public final class LcpConfigHub {
    private static LcpConfigHub instance;
    private final Context context;
    private final LenovoId lenovoId;

    private LcpConfigHub(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.lenovoId = new LenovoId(this.context);
    }

    public static synchronized LcpConfigHub init(Context context) {
        // Compares against the context the constructor would keep, so repeated calls from any
        // component of one app reuse the instance.
        if (instance == null || instance.context != (context.getApplicationContext() == null ? context : context.getApplicationContext())) {
            instance = new LcpConfigHub(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public LenovoId getLenovoId() {
        return lenovoId;
    }
}
