/*
 * Installs an APK on a rooted device by running two commands as root through RootUtils. The first
 * sets the install location and the second runs `pm install -r` on the quoted path. The outcome is
 * INSTALL_RESULT_SUCCESS or, for any failure, INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * class desc: 对ROOT后的设备进行静默安装apk
 */
public class LeSyncRootAppInstaller implements AppInstaller {

    private static final String INSTALL_CMD_PREFIX = "pm install -r ";
    private static final String INSTALL_LOCATION_CMD = "pm set-install-location 2";

    private Context mContext;

    public LeSyncRootAppInstaller(Context context) {
        this.mContext = context;
    }

    @Override
    public int installApp(String filePath, String pkgName, String versionCode) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionCode)) {
            throw new IllegalArgumentException();
        }

        //检测LeSync是否静默安装
        if (!isLeStoreSurpportSilentInstall()) {
            return AppInstaller.INSTALL_RESULT_NONE;
        }

        return doInstallByRoot(filePath);
    }

    private boolean isLeStoreSurpportSilentInstall() {
        return RootUtils.getInstance(mContext).isRooted();
    }

    private int doInstallByRoot(String filePath) {
        // -r lets pm replace an already installed package.
        String cmd = INSTALL_CMD_PREFIX + shellQuote(filePath);
        boolean success;
        try {
            List<String> commands = new ArrayList<String>();
            commands.add(INSTALL_LOCATION_CMD);
            commands.add(cmd);
            success = RootUtils.getInstance(mContext).runRootCommands(commands);
            // A false result from runRootCommands and an IOException both map to the same failure
            // code, so the real cause is not reported.
            return success ? AppInstaller.INSTALL_RESULT_SUCCESS : AppInstaller.INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE;
        } catch (IOException e) {
            LogUtil.e(e);
        }
        return AppInstaller.INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE;
    }

    private static String shellQuote(String value) {
        // Example: it's.apk becomes 'it'\''s.apk'. Each quote closes the string, adds an escaped
        // quote and reopens it, so the path stays one argument even with spaces or quotes.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
