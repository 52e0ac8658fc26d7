/*
 * Installs an APK in-process through the PackageInstaller helper when the app holds
 * INSTALL_PACKAGES. It then blocks, polling until the helper's observer delivers a result code in
 * a Bundle or the wait limit passes. Any exception during the call becomes
 * INSTALL_RESULT_FAILED_SECURITY. The PackageInstaller instance is created lazily and shared by
 * install and uninstall.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.android.PackageInstaller;

import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.Observer;

/**
 * class desc: 当App的安装方式是静默安装则LeSync直接进行安装
 */
public class LeSyncSlientAppInstaller implements AppInstaller {

    /**
     * 600 steps of 100 ms give a maximum wait of 60 s.
     */
    private static final int INSTALL_WAIT_COUNT = 10 * 60;
    private static final int INSTALL_WAIT_STEP_TIME = 100;

    private Context context;
    private PackageInstaller pi;

    public LeSyncSlientAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String filePath, String pkgName, String versionCode) {
        try {
            if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionCode)) {
                // This is thrown inside the try, so empty arguments end up returning
                // INSTALL_RESULT_FAILED_SECURITY instead of propagating.
                throw new IllegalArgumentException();
            }
    
            //检测自己是否支持静默安装
            if (!isLeSyncSurpportSilentInstall()) {
                return AppInstaller.INSTALL_RESULT_NONE;
            }
    
            slientInstall(filePath, pkgName);
            
            return waitInstallEnd();
        } catch (Exception ex) {
            ex.printStackTrace();
            return AppInstaller.INSTALL_RESULT_FAILED_SECURITY;
        }
    }

    /**
     * 开始静默安装，结果通过观察者回调
     * @param filePath
     * @param packageName
     */
    private void slientInstall(String filePath, String packageName) throws SecurityException, IllegalArgumentException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (pi == null) {
            pi = new PackageInstaller(this.context);
        }
        // Removes observers left from earlier installs so that only this call's observer reports a
        // result.
        pi.deleteObservers();
        pi.addObserver(new LeSyncSlientInstallObserver());
        pi.instatll(filePath, packageName);
    }
    
    public boolean unInstatll(String packageName) {
        if (pi == null) {
            pi = new PackageInstaller(this.context);
        }
        return pi.uninstall(packageName);
    }

    private boolean isLeSyncSurpportSilentInstall() {
        if (context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Written by the observer callback and read by the polling loop. waitInstallEnd resets both
     * fields before waiting.
     */
    boolean bContinueWait = true;
    int bInstallResult = AppInstaller.INSTALL_RESULT_NONE;

    private int waitInstallEnd() {
        bContinueWait = true;
        bInstallResult = AppInstaller.INSTALL_RESULT_NONE;
        int i = 0;
        // An interrupted sleep is only logged, and the loop keeps counting toward the limit.
        while (bContinueWait && i++ < INSTALL_WAIT_COUNT) {
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Still INSTALL_RESULT_NONE when no callback came within the limit.
        return bInstallResult;
    }

    private void installCallback(int result) {
        this.bContinueWait = false;
        this.bInstallResult = result;
    }

    private class LeSyncSlientInstallObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            Bundle b = null;
            if (data instanceof Bundle) {
                b = (Bundle) data;
                // A Bundle without "resultCode" still ends the wait, with INSTALL_RESULT_NONE.
                // Data that is not a Bundle is ignored.
                int result = b.getInt("resultCode", INSTALL_RESULT_NONE);
                installCallback(result);
            }
        }
    }
}
