package com.lenovo.leos.cloud.lcp.common;

import android.content.Context;

import com.lenovo.leos.push.PsAuthenServiceL;

/** The signed-in user: gives the user's service ticket (ST) for a realm. */
public class LenovoId {
    private final Context context;

    public LenovoId(Context context) {
        // Holds the application context for the same reason as LcpConfigHub.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** The user's ticket for the realm, or null when nobody is signed in. */
    public String getSt(String realm) {
        return getSt(realm, false);
    }

    /**
     * BizURIRoller passes renew as true only for the attempt after a 401.
     */
    public String getSt(String realm, boolean renew) {
        return PsAuthenServiceL.getStData(context, realm, renew);
    }

    public String getUserName() {
        return PsAuthenServiceL.getUserName(context);
    }
}
