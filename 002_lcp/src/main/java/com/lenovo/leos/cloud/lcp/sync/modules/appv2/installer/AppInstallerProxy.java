/*
 * Installs an APK file by choosing an install route and returns one of the AppInstaller result
 * codes. Each public entry first reads the package name and version code from the archive through
 * PackageManager. If the archive cannot be parsed, it returns INSTALL_RESULT_FAILED_FILE_INVALIDE
 * without trying any installer. Silent install tries three routes in order: the app's own
 * INSTALL_PACKAGES permission, a rooted device, then the LeStore install receiver.
 * normalInstallApk falls back to the system installer whenever silent install does not succeed.
 * Once any silent installer has been created, later calls on the same proxy skip detection and
 * reuse it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class AppInstallerProxy {
    private static final String TAG = "AppInstallerProxy";
    /**
     * Set only inside trySlientInstall and holds the last route created there, even if that route
     * failed. Access goes through the synchronized trySlientInstall, so concurrent callers do not
     * probe the routes twice.
     */
    private AppInstaller appInstaller = null;
    
    public int normalInstallApk(Context context, File apk) {
        //先静默安装，如果失败则直接调用系统installer安装
        int flag = slientInstallApk(context, apk);
        // Any code other than success triggers the system installer, including INSTALL_RESULT_NONE
        // when no silent route applied. The system installer's code is then returned instead.
        if(flag != AppInstaller.INSTALL_RESULT_SUCCESS) {
            flag = systemInstallApk(context, apk);
        }
        return flag;
    }
    
    public int systemInstallApk(Context context, File apk) {
        String filePath = apk.getPath();
        // A null result means the file is not a readable package, so no installer is started.
        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(apkInfo == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String currentPackageName = apkInfo.packageName;
        // The version code is passed as a string because the AppInstaller interface takes strings
        // and compares against them later.
        String currentVersionCode = String.valueOf(apkInfo.versionCode);
        AppInstaller appInstaller = new LeSyncNormalAppInstaller(context);
        return appInstaller.installApp(filePath, currentPackageName, currentVersionCode);
    }
    
    public int slientInstallApk(Context context, File apk) {
        String filePath = apk.getPath();
        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(apkInfo == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String currentPackageName = apkInfo.packageName;
        String currentVersionCode = String.valueOf(apkInfo.versionCode);
        requestAuth(apk);
        return trySlientInstall(context, filePath, currentPackageName, currentVersionCode);
    }
    
    private synchronized int trySlientInstall(Context context, String filePath, String currentPackageName, String currentVersionCode) {
        int result = AppInstaller.INSTALL_RESULT_NONE;
        // First call on this proxy: try each route in turn and return at the first success.
        // appInstaller is left pointing to the last route that was created.
        if(appInstaller == null) {
            //如果自己有权限则直接使用LeSync的installer
            if (leSyncSupportSilentInstall(context)) {
                appInstaller = new LeSyncSlientAppInstaller(context);
                result = appInstaller.installApp(filePath, currentPackageName, currentVersionCode);
                if(result == AppInstaller.INSTALL_RESULT_SUCCESS)
                {
                    LogUtil.i(TAG, "LeSyncSlientAppInstaller install success");
                    return result;
                }
            }
            
            //root之后可以直接获取权限
            if (RootUtils.getInstance(context).isRooted()) {
                LogUtil.i(TAG, "LeSyncRootAppInstaller create");
                appInstaller = new LeSyncRootAppInstaller(context);
                result = appInstaller.installApp(filePath, currentPackageName, currentVersionCode);
                if(result == AppInstaller.INSTALL_RESULT_SUCCESS)
                {
                    LogUtil.i(TAG, "LeSyncRootAppInstaller install success");
                    return result;
                }
            }
            
            //调用LeStore静默安装
            if (leStoreExistAndSupportSilentInstall(context)) {
                LogUtil.i(TAG, "LeStoreAppInstaller create");
                appInstaller = new LeStoreAppInstaller(context);
                result = appInstaller.installApp(filePath, currentPackageName, currentVersionCode);
                if(result == AppInstaller.INSTALL_RESULT_SUCCESS)
                {
                    LogUtil.i(TAG, "LeStoreAppInstaller install success");
                    return result;
                }
            }
            // When every tried route failed, this is the last attempt's code. If no route applied
            // at all, it is still INSTALL_RESULT_NONE.
            return result;
        } 
        // On later calls only the cached installer is tried, so a failure there no longer falls
        // through to the other routes.
        return appInstaller == null ? AppInstaller.INSTALL_RESULT_NONE : appInstaller.installApp(filePath, currentPackageName, currentVersionCode);
    }
    
    /**
     * Goes straight to LeStore, ignoring the cached installer. When the LeStore receiver is
     * absent, it reports INSTALL_RESULT_FAILED_FILE_NOT_EXIT rather than INSTALL_RESULT_NONE.
     */
    public synchronized int tryLeStoreSlientInstall(Context context, File apk) {
        String filePath = apk.getPath();
        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(apkInfo == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String currentPackageName = apkInfo.packageName;
        String currentVersionCode = String.valueOf(apkInfo.versionCode);
        requestAuth(apk);
        if (leStoreExistAndSupportSilentInstall(context)) {
            return new LeStoreAppInstaller(context).installApp(filePath, currentPackageName, currentVersionCode);
        } else {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_NOT_EXIT;
        }
    }
    
    private boolean leStoreExistAndSupportSilentInstall(Context mContext) {
        // Support is judged only by whether LocalAppUtils finds a receiver for LeStore's install
        // action.
        if(LocalAppUtils.isReceiverAvailable(mContext, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL)){
            return true;
        }
        return false;
    }
    
    private boolean leSyncSupportSilentInstall(Context mContext) {
        // checkCallingOrSelfPermission also passes when the app itself holds the permission, which
        // is the case for a non-IPC call.
        if (mContext.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
     
        return false;
    }
    
    public static void requestAuth(File apk) {
        // Only files under the data directory are changed. The directory gets 705 (others may
        // enter and list it) and the file gets 604 (others may read it).
        if (apk.getPath().startsWith(Environment.getDataDirectory().toString())) {  //让系统安装器可以访问
            run("chmod", "705", apk.getParent());
            run("chmod", "604", apk.toString());
        }
    }
    
    /**
     * Executes the command directly without a shell and joins stdout lines with no separator
     * before trimming. On IOException it logs the error and returns whatever was read, possibly an
     * empty string.
     */
    private static String run(String... cmd) {
        String s = "";
        StringBuilder sb = new StringBuilder();
        Runtime localRuntime = Runtime.getRuntime();
        try {
            Process localProcess = localRuntime.exec(cmd);
            InputStream localInputStream = localProcess.getInputStream();
            InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream, Charset.defaultCharset());
            BufferedReader localBufferedReader = new BufferedReader(localInputStreamReader);
            while ((s = localBufferedReader.readLine()) != null)
                sb.append(s);
            localBufferedReader.close();
        } catch (IOException localIOException) {
            Log.w("SerialUtil", "IOException", localIOException);
        }
        return sb.toString().trim();
    }
}
