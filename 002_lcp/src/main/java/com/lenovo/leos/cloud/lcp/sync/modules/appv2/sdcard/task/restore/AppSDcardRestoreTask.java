/*
 * Restores apps from a backup directory on external storage. The backup root path comes from the
 * problem resolver under PROBLEM_FIND_FILE_PATH and is cached by getFilePath. The app list is read
 * through AppPackageFileReaderV2 unless appInfos was already filled. For each app, its apk under
 * "software" is checked against the installed app's signature. A newer local version may first be
 * uninstalled, then the apk is installed silently and its data is restored from "data". Success
 * counters and progress are updated along the way, and startTask records the outcome in a finally
 * block.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.restore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncSlientAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FailedAppListUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppSDcardRestoreTask extends AppSDCardTask {

	/**
	 * Map keys and problem name used by uninstallDifferentVersionCode to hand the backed-up and
	 * the installed app info to the resolver after a local app is uninstalled.
	 */
	public static final String RESOLVER_UNINSTALL_VERSION_CODE = "RESOLVER_UNINSTALL_VERSION_CODE";
    public static final String RESOLVER_UNINSTALL_CLOUD_APP_INFO = "RESOLVER_UNINSTALL_CLOUD_APP_INFO";
    public static final String RESOLVER_UNINSTALL_LOCAL_APP_INFO = "RESOLVER_UNINSTALL_LOCAL_APP_INFO";
    
    /**
     * Problem name asked of the resolver by getFilePath and beforeTask; only a String answer is
     * taken as the backup root.
     */
    public static final String PROBLEM_FIND_FILE_PATH = "findFilePath";
    public static final String APP_PACKAGE_NAME_NEED_FILTER = "appNeedFilter"; // 扫描外置SD卡不需要SD卡安装的应用
    public static final String PROBLEM_SILENT_INSTALL_FAILED = "silentInstallFailed";
    public static final String PROBLEM_KEY_PATH = "path";
    
    private String filePath;
    private AppPackageFileReaderV2 reader;
    /**
     * Lazily filled by getNeddFilterPakageName; apps with this package name are skipped during
     * restore.
     */
    private String neddFilterPacakgeName;
    private AppInstallerProxy installer = new AppInstallerProxy();
    /**
     * Progress is reported on a 0 to 100 scale.
     */
    private static final int PROGRESS_COUNT = 100;
    

    
    public AppSDcardRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.APP, context);
    }
    
    @Override
    protected void startTask() throws IOException, BusinessException {
    	// Start time, so the elapsed milliseconds can be recorded in the finally block below.
    	long fireTime = System.currentTimeMillis();
        super.startTask();
        try{
        setProgressStep(1);
        beforeTask();
        startAppSDCardRestore();
        }finally{
        // Runs even when the restore throws or is cancelled, so every run reports its result code
        // and countOfAdd.
        reaperRecord("LCPApp",
                     "SDCARD_APP_RESTORE",
                     LSFUtil.getUserName(mContext),
                     result,
                     System.currentTimeMillis() - fireTime,
                     "1",
                     countOfAdd);
        }
    }

    private void startAppSDCardRestore() throws IOException, UserCancelException {
    	setProgressStep(2);
        initReader();
        // The reader stays null when no path could be resolved, because initReader only logs the
        // FileNotFoundException. The task then ends with result code 110 and restores nothing.
        if (reader == null) {
            result = 110;
            return;
        }
        // A list already set on the task is used as is; the backup's own list is read only when
        // none was set or it is empty.
        if (appInfos == null || appInfos.size() == 0) {
            appInfos = reader.readAppList(mContext);
        }
        try {
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.get(i);
                // Cancellation is checked before each app; returning here still lets startTask's
                // finally record the run.
                if (isCancelled()) {
                    return;
                }
                /** 应用宝进入过滤起始 **/
                if (appInfo.getPackageName().equals(getNeddFilterPakageName())) {
                    continue;
                }
                /** 应用宝进入过滤起始 **/
                File apk = new File(getAppDir("software"), getPackageKey(appInfo) + ".apk");

                // Apps whose apk is absent are skipped without a progress update.
                if (apk.exists()) {
                	
                	//先签名校验  再卸载老版本
                    String localKey = SignatureUtil.getAPKPublicKey(mContext, appInfo.getPackageName());
                    String apkKey = SignatureUtil.getAPKPublicKey(mContext, apk);
                    
                    // When the keys don't match, the app is neither installed nor counted as
                    // failed.
                    if(SignatureUtil.checkSignature(localKey, apkKey)){
                        // Starts as success so that, when checkAndUninstallOldestApp returns false
                        // (same version installed, or uninstall failed), the app is counted as
                        // added and its data is restored without reinstalling.
                        int resultCode = 1;
                        if (checkAndUninstallOldestApp(appInfo)) {
                            resultCode = installer.slientInstallApk(mContext, apk);
                        }
                        if (resultCode != 1) {
                            FailedAppListUtil.setFailedAppInfo(appInfo);
                        } else {
                            // Data is restored only when the backup recorded a nonzero data size;
                            // the outcome goes to the separate data counters.
                            if (appInfo.getAppDataSize() > 0) {
                                if (restoreDataFromSD(appInfo, getAppDir("data"),
                                                getNeddFilterPakageName())) {
                                    countOfDataAdd += 1;
                                } else {
                                    countOfDataFailed += 1;
                                }
                            }
                            countOfAdd += 1;
                        }
                    }
                    
                    // Multiplying before dividing keeps integer precision, e.g. the 5th of 10 apps
                    // gives 100 * 5 / 10 = 50.
                    int progress = PROGRESS_COUNT * (i + 1) / appInfos.size();
                    notifyProgress(progress);
                }
            }
        } catch (Exception e) {
            Log.w("AppSDCardTask", e);
            result = 2;
        }
    }

    /**
     * 1、判断云端应用当前是否已安装
     * 2、比较版本号，本地版本号 == 云端版本，跳过 
     *              本地版本号 > 云端版本                     卸载本地
     * 
     * 
     * @param appInfo
     * @return  true : 安装 | false : 跳过
     * @throws IOException 
     */
    private boolean checkAndUninstallOldestApp(AppInfo appInfo) throws IOException {
        
        
        // An app that isn't installed needs no uninstall, so install goes ahead.
        LocalAppInfo oldApp = LocalAppUtils.tryToLoad(mContext,appInfo.getPackageName());
        
        if (oldApp == null) {
        	return true;
        }
        
        // Local newer than backup: silent uninstall first, then BackupUtils.unInstall as a
        // fallback. The resolver is told only when one of them succeeds. If both fail, false is
        // returned and the install is skipped.
        if(oldApp.getVersionCode()>appInfo.getVersionCode()){
        	//卸载
        	
        	LeSyncSlientAppInstaller appInstaller = new LeSyncSlientAppInstaller(mContext);
        	boolean silentUninstallResult = appInstaller.unInstatll(appInfo.getPackageName());
        	
        	if(!silentUninstallResult){
        		BackupUtils backupUtils = new BackupUtils(mContext);
            	boolean rootUninstallResult = backupUtils.unInstall(appInfo.getPackageName());
            	if(rootUninstallResult){
            		uninstallDifferentVersionCode(appInfo,oldApp);
            		return true;
            	}
        		return false;
        	}else{
        		// After a successful silent uninstall, control falls through to return true.
        		uninstallDifferentVersionCode(appInfo,oldApp);
        		
        	}
        	
        }else if(appInfo.getVersionCode() == oldApp.getVersionCode()){

            return false;
        } 
        
        // Reached when the local version is older, or after a successful uninstall; installing
        // over an older version needs no uninstall.
        return true;
    }
    
    /**
     * Does nothing without a resolver; otherwise passes both app infos under the
     * RESOLVER_UNINSTALL keys.
     */
    private void uninstallDifferentVersionCode(AppInfo appItem, LocalAppInfo localApp) {
        if (problemResolver != null) {
            Map<String, Object> problemValue = new HashMap<String, Object>();
            problemValue.put(RESOLVER_UNINSTALL_CLOUD_APP_INFO, appItem);
            problemValue.put(RESOLVER_UNINSTALL_LOCAL_APP_INFO, localApp);
            problemResolver.resolve(RESOLVER_UNINSTALL_VERSION_CODE, problemValue);
        }
    }

    /**
     * Asks the resolver again on every call while the cached name is null or empty.
     */
    private String getNeddFilterPakageName() {
        if (TextUtils.isEmpty(neddFilterPacakgeName)) {
            if (problemResolver != null) {
                neddFilterPacakgeName = (String) problemResolver.resolve(APP_PACKAGE_NAME_NEED_FILTER, null);
            }
        }
        return neddFilterPacakgeName;
    }
    
    /**
     * On a missing path the exception is logged and reader keeps its previous value, which is null
     * on the first call.
     */
    public void initReader() {
        try {
            reader = new AppPackageFileReaderV2(getFilePath());
        } catch (FileNotFoundException e) {
            Log.w("AppSDCardTask", e);
        }
    }

    /**
     * Caches the first String answer; answers of other types are ignored. Throws
     * FileNotFoundException when no path is known, which getAppDir passes on to its callers.
     */
    private String getFilePath() throws FileNotFoundException {
        if (filePath == null) {
            if (problemResolver != null) {
                Object resolveObj = problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null);
                if (resolveObj instanceof String) {
                    filePath = (String) resolveObj;
                }
            }
        }
        if (filePath == null) {
            throw new FileNotFoundException();
        }
        return filePath;
    }

    /**
     * Reports a path under PROBLEM_KEY_PATH with the PROBLEM_SILENT_INSTALL_FAILED problem; does
     * nothing without a resolver.
     */
    private void callProblemResovler(String path) {
        if (problemResolver != null) {
            Map<String, Object> problmenContext = new HashMap<String, Object>();
            problmenContext.put(PROBLEM_KEY_PATH, path);
            problemResolver.resolve(PROBLEM_SILENT_INSTALL_FAILED, problmenContext);
        }
    }

    private boolean restoreDataFromSD(AppInfo app, File temp, String needFilterPackageName)
                    throws IOException {
        // Returns false without asking the package manager when the data directory is missing or
        // reports length 0.
        if (temp == null || !temp.exists() || temp.length() == 0) {
        	return false;
        }
        try {
            // The uid of the app just installed is passed to SDCardBackupUtil. An app not found
            // after install logs the exception and yields false.
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
            return SDCardBackupUtil
                            .restoreDataFromSD(mContext, app.getPackageName(), temp.getPath(), info.uid);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AppSDCardTask", e);
        }
        return false;
    }
  
    /**
     * Subdirectory of the backup root, e.g. root /x with tag "data" gives /x/data.
     */
    public File getAppDir(String tag) throws FileNotFoundException {
        return new File(new File(getFilePath()), tag);
    }
    
    private String getPackageKey(AppInfo appInfo){
        return appInfo.getPackageName() + appInfo.getVersionCode();
    }
    
    @Override
	protected void beforeTask() throws IOException {
        String path = null;
        if (problemResolver != null) {
        	// Asks the resolver directly instead of going through getFilePath's cache;
        	// detectTmpFile gets null when there is no resolver.
        	path = (String) problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null);
        	SDCardBackupUtil.detectTmpFile(mContext,path);
        }else{
        	SDCardBackupUtil.detectTmpFile(mContext,null);
        }
       
	}

}
