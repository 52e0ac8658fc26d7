package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the apps whose install failed during an SD-card restore, for later display.
 */
public final class FailedAppListUtil {

    private static final List<AppInfo> FAILED_APPS = new ArrayList<AppInfo>();

    private FailedAppListUtil() {
    }

    public static synchronized void setFailedAppInfo(AppInfo appInfo) {
        // contains uses AppInfo.equals to find duplicates; synchronized guards the shared static
        // list.
        if (!FAILED_APPS.contains(appInfo)) {
            FAILED_APPS.add(appInfo);
        }
    }
}
