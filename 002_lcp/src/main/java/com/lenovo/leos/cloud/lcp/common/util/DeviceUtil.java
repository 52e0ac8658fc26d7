package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.os.Build;

import com.lenovo.leos.push.PsDeviceInfo;

/** The device's id and model, as the servers are told them. */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /**
     * The same id the push requests send: the IMEI, else the Android id, or null.
     */
    public static String getDeviceId(Context context) {
        return PsDeviceInfo.getDeviceId(context);
    }

    public static String getDeviceModel() {
        // The raw model name, with spaces, unlike PsDeviceInfo.getDeviceModel.
        return Build.MODEL;
    }
}
