/*
 * Opens the system install screen for an apk and waits for the user to confirm. It puts the Uri
 * from ApkProvider.getUri into an ACTION_VIEW intent, then polls LocalAppUtils.isAppInstalled for
 * the given package and version until the app is found or the wait runs out.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;

/**
 * class desc: 调用系统安装界面安装apk, 由用户确认
 */
public class LeSyncNormalAppInstaller implements AppInstaller {

    private Context context;

    public LeSyncNormalAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String filePath, String pkgName, String versionCode) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionCode)) {
            throw new IllegalArgumentException();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ApkProvider.getUri(context, new File(filePath)), "application/vnd.android.package-archive");
        // NEW_TASK is needed when the context is not an Activity. The read grant lets the
        // installer open the content Uri that ApkProvider serves without the provider being
        // exported.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is itself a RuntimeException, so it must be caught first
            // to keep its own result code.
            return INSTALL_RESULT_NONE;
        } catch (RuntimeException e) {
            return INSTALL_RESULT_FAILED_SECURITY;
        }
        // Polls at most INSTALL_WAIT_COUNT times, sleeping INSTALL_WAIT_STEP_TIME between checks.
        // An interrupt ends the wait early, and that case is reported as a time-out like any other
        // unconfirmed install.
        for (int i = 0; i < INSTALL_WAIT_COUNT; i++) {
            if (LocalAppUtils.isAppInstalled(context, pkgName, versionCode)) {
                return INSTALL_RESULT_SUCCESS;
            }
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
            } catch (InterruptedException e) {
                break;
            }
        }
        return INSTALL_RESULT_FAILED_TIME_OUT;
    }
}
