package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;

import com.lenovo.leos.push.PsAuthenServiceL;
import com.lenovo.leos.push.PsDeviceInfo;

/** The signed-in user and the device, as the sign-in part of the SDK knows them. */
public final class LSFUtil {
    private LSFUtil() {
    }

    /**
     * Both calls pass straight through with no caching, so each one asks the SDK again.
     */
    public static String getUserName(Context context) {
        return PsAuthenServiceL.getUserName(context);
    }

    public static String getDeviceId(Context context) {
        return PsDeviceInfo.getDeviceId(context);
    }
}
