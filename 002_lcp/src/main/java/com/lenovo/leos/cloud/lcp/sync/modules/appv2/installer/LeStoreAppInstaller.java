/*
 * Installs an APK by broadcasting a request to an external installer app and waiting for its
 * answer. installApp registers the callback receiver, sends the request with the file path,
 * package name and version code, polls, and then unregisters. The receiver must be registered
 * before the request is sent, or an early reply would be lost. The receiver and the polling loop
 * share the current package and version, the wait flags and the result. The wait ends on a
 * matching result broadcast, when the target version shows up as installed, after
 * INSTALL_WAIT_COUNT steps, or early when no permission grant arrives within LESTORE_RESP_TIMEOUT
 * steps.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

/**
 * class desc: 调用LeStore进行静默安装apk,适用于有LeStore的产品
 */

public class LeStoreAppInstaller implements AppInstaller {

    public static final String LESTORE_PACKAGE_NAME = "com.lenovo.leos.appstore";
    public static final String ACTION_SYNC_APP_INSTALL = "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL";
    private static final String INSTALL_PARAMS_VERSIONCODE = "versioncode";
    private static final String INSTALL_PARAMS_PACKAGENAME = "packagename";
    private static final String INSTALL_PARAMS_FILEPATH = "filepath";

    public static final String INSTALL_PARAMS_RESULT_CODE = "resultcode";
    public static final String INSTALL_PARAMS_PERMISSION = "permission";
    private static final String ACTION_SYNC_APP_INSTALL_SUCCESS = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED";
    private static final String ACTION_SYNC_APP_INSTALL_FAIL = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_FAIL";
    private static final String ACTION_PACKAGE_INSTALL_PERMISSION = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION";

    /**
     * 60 steps of INSTALL_WAIT_STEP_TIME (100 ms) give roughly 6 s for the permission-grant
     * broadcast to arrive.
     */
    private static final int LESTORE_RESP_TIMEOUT = 60; //单位: 100ms

    private Context context;
    private BroadcastReceiver callbackReceiver;

    public LeStoreAppInstaller(Context context) {
        this.context = context;
        callbackReceiver = new LeStoreAppInstallerBrodcastReceiver();
    }

    @Override
    public int installApp(String filePath, String pkgName, String versionCode) {
        // All three values are required. A null or empty value throws instead of returning a
        // result code.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionCode)) {
            throw new IllegalArgumentException();
        }

        //检测LeStore是否支持静默安装
        if (!isLeStoreSurpportSilentInstall()) {
            // INSTALL_RESULT_NONE tells the proxy this route does not apply, so it moves on to the
            // next one.
            return LeStoreAppInstaller.INSTALL_RESULT_NONE;
        }

        //注册LeStore安装回调到本地BroadcastReceiver
        registerInstallCallbackReceiver();

        //发送广播通知LeStore进行apk安装
        sendInstallBrodcast(filePath, pkgName, versionCode);

        //等待路由广播返回安装结果并将返回值已作为接口的返回值
        int result = waitInstallEnd();

        //反注册LeStore安装回调
        unRegisterInstallCallbackReceiver();

        return result;
    }

    /**
     * Caches the receiver lookup per instance: -1 means not yet checked, 1 means supported and 0
     * means not supported.
     */
    private int leStoreSurpportFlag = -1;

    private boolean isLeStoreSurpportSilentInstall() {
        if(leStoreSurpportFlag == -1)
        {
            boolean isSurpport = LocalAppUtils.isReceiverAvailable(context, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL);
            leStoreSurpportFlag = isSurpport ? 1 : 0;
            return isSurpport;
        }
        else 
        {
            return leStoreSurpportFlag == 1 ? true : false;
        }
    }

    private String currentPackageName = null;
    private String currentVersionCode = null;

    private void sendInstallBrodcast(String filePath, String pkgName, String versionCode) {
        // Stored so that the receiver can match callbacks and the polling loop can check the
        // installed version.
        currentPackageName = pkgName;
        currentVersionCode = versionCode;

        Intent installIntent = new Intent(ACTION_SYNC_APP_INSTALL);
        installIntent.putExtra(INSTALL_PARAMS_FILEPATH, filePath);
        installIntent.putExtra(INSTALL_PARAMS_PACKAGENAME, pkgName);
        installIntent.putExtra(INSTALL_PARAMS_VERSIONCODE, versionCode);
        context.sendBroadcast(installIntent);
    }

    private void registerInstallCallbackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SYNC_APP_INSTALL_SUCCESS);
        intentFilter.addAction(ACTION_SYNC_APP_INSTALL_FAIL);
        intentFilter.addAction(ACTION_PACKAGE_INSTALL_PERMISSION);
        // Listens for the success, failure and permission-grant replies.
        context.registerReceiver(callbackReceiver, intentFilter);
    }

    private void unRegisterInstallCallbackReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // that case is only logged.
            context.unregisterReceiver(callbackReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * These three fields are written by the receiver and read by the polling loop. waitInstallEnd
     * resets them at the start of each wait.
     */
    boolean bLeStorePermissionGranted = false;
    boolean bContinueWait = true;
    int installResult = INSTALL_RESULT_NONE;

    private int waitInstallEnd() {
        boolean bInstalled = false;
        bContinueWait = true;
        installResult = INSTALL_RESULT_NONE;
        bLeStorePermissionGranted = false;
        // i is incremented in the loop condition. Without a grant, the body runs for i = 1..59,
        // about 5.9 s, and the loop exits when i reaches 60. With a grant, it runs up to 600
        // steps, about 60 s. A later non-zero permission reply clears the grant and ends the wait
        // at the next check.
        int i = 0;
        //LeStore未在超时内授予权限则停止等待
        while (bContinueWait && i++ < INSTALL_WAIT_COUNT && !bInstalled
                && (i < LESTORE_RESP_TIMEOUT || bLeStorePermissionGranted)) {
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
                // Polling lets the install count as successful even if no result broadcast ever
                // arrives.
                bInstalled = LocalAppUtils.isAppInstalled(context, currentPackageName, currentVersionCode);
                if(bInstalled)
                {
                    installResult = INSTALL_RESULT_SUCCESS;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("DEBUG_TAG", "LeStore status bLeStorePermissionGranted:" + bLeStorePermissionGranted);
        // Returns INSTALL_RESULT_NONE on timeout, or the code from a matching broadcast, or
        // SUCCESS when the installed version was detected.
        return installResult;
    }

    private void installCallback(int result, String packageName, String versionCode) {
        // Replies for any other package or version are ignored and the wait continues. The reply's
        // code is used as-is.
        if (packageName.equals(this.currentPackageName) && versionCode.equals(this.currentVersionCode)) {
            this.bContinueWait = false;
            this.installResult = result;
        }
    }

    private void setLeStorePermissionGrantedFlag(boolean req) {
        this.bLeStorePermissionGranted = req;
    }

    private class LeStoreAppInstallerBrodcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            String packageName = intent.getStringExtra(INSTALL_PARAMS_PACKAGENAME);
            String versionCode = intent.getStringExtra(INSTALL_PARAMS_VERSIONCODE);
            Log.d("AppInstaller", " ########LeStoreAppInstallerBrodcastReceiver, action:" + action + ",packageName:" + packageName + ",versionCode:"
                    + versionCode);
            if (ACTION_PACKAGE_INSTALL_PERMISSION.equals(action)) {
                int result = intent.getIntExtra(INSTALL_PARAMS_PERMISSION, -1);
                // A permission value of 0 means granted. Any other value, including a missing
                // extra (-1), clears the grant.
                setLeStorePermissionGrantedFlag(result == 0 ? true : false);
            } else {
                // Success and failure actions are handled alike. The code comes only from the
                // extra, defaulting to INSTALL_RESULT_NONE, and not from the action name.
                int result = intent.getIntExtra(INSTALL_PARAMS_RESULT_CODE, INSTALL_RESULT_NONE);
                // A reply without a package name or version code cannot be matched, so it is
                // dropped and the wait goes on.
                if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
                    return;
                }
                installCallback(result, packageName, versionCode);
            }
        }
    }
}
