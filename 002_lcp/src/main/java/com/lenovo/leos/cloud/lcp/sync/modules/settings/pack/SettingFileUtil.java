package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import android.content.Context;

import java.io.File;

/** Where the settings package file is kept while it is sent or fetched. */
public final class SettingFileUtil {
    private static final String PACKAGE_FILE_NAME = "setting_package.zip";

    private SettingFileUtil() {
    }

    public static String getPackageFilePath(Context context) {
        // One fixed name in the cache directory, so a new package replaces the previous one. The
        // writer and any reader given this path share it.
        return new File(context.getCacheDir(), PACKAGE_FILE_NAME).getAbsolutePath();
    }
}
