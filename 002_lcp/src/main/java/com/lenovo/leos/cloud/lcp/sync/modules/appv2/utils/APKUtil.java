package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public final class APKUtil {

    private APKUtil() {
    }

    /**
     * The resources of an apk file that need not be installed; null when it can't be read.
     */
    public static Resources getResources(Context context, String apkPath) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Null for a file that cannot be read as a package.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return null;
        }
        // Resources are loaded from sourceDir and publicSourceDir, so both must point at the
        // archive itself.
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return pm.getResourcesForApplication(info.applicationInfo);
    }
}
