/*
 * Writes an app backup as a directory tree instead of the zip the base class builds. Every write
 * first calls prepareExportDir, which fixes exportDir on its first call and keeps it for the
 * writer's life, so later path arguments are ignored. copyToFile copies each APK into software/
 * and, for apps with data, has SDCardBackupUtil back that data up into data/, reporting progress
 * through ProgressListener. writeMetaData and writeToFile add info.mt and the listing file.
 * convert2RealFile then renames a "-tmp" directory to its final name.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

public class AppPackageFileWriterV2 extends PackageFileWriter {
    /**
     * AppPackageFileReaderV2 uses these folder names to find APKs and data archives, so both
     * classes depend on the same values.
     */
    public static final String APP_DIR = "software";
    public static final String APP_DATA_DIR = "data";
    private static final int BUFFER_CACHE_SIZE = 4096;
    /**
     * BUFFER is static, so every instance copies through the same array.
     */
    private static final byte[] BUFFER = new byte[BUFFER_CACHE_SIZE];
    private static final String TAG = "AppPackageFileWriterV2";
    /**
     * Null until the first prepareExportDir call; after that it is never reassigned.
     */
    private File exportDir;

    public AppPackageFileWriterV2(Context context, String modeName, String format) {
        super(modeName, format);
    }
    
	/**
	 * Bytes copied over the summed getSize of all apps scale progress to 90; for example, 250 of
	 * 1000 bytes reports (int)(0.25*90) = 22. After each app, onAppUpdate gets the 1-based app
	 * index and the running count of successful data backups. Any other exception for an app is
	 * logged and the loop moves on, while UserCancelException is rethrown and stops the loop. Each
	 * element must be a LocalAppInfo.
	 */
	public void copyToFile(Context context, List<AppInfo> appInfos, long time, ProgressListener listener, String fileFullPath) throws FileNotFoundException, UserCancelException{
        FileOutputStream fos = null;
        FileInputStream fis = null;
        long total = 0;
        long cur = 0;
        // The app count becomes the count used to build the default export path.
        prepareExportDir(context, time, appInfos.size(), fileFullPath);
        File softwareDir = initExportDir(APP_DIR);
        for (AppInfo localAppInfo : appInfos) {
            total += localAppInfo.getSize();
        }
        int dataCount = 0;
        for (int i = 0; i < appInfos.size(); i++) {
            try {
                LocalAppInfo appInfo = (LocalAppInfo) appInfos.get(i);
                fis = getFileInStream(appInfo);
                fos = getFileOutStream(softwareDir, appInfo);
                int len = 0;
                while((len = fis.read(BUFFER)) != -1) {
                    fos.write(BUFFER, 0, len);
                    cur += len;
                    int total90 = 90;
					listener.onUpdate((int)(((double)cur/total)*total90));
                }
                // backup appData
                if(appInfo.getAppDataSize() > 0){
                    // The data folder is created only when an app actually has data to back up.
                    File dataDir = initExportDir(APP_DATA_DIR);
                    if(SDCardBackupUtil.backupDataToSD(context, appInfo.getPackageName(), dataDir.getPath())){
                        dataCount++;
                    }else {
                        listener.onAppDataFailed();
                    }
                }
                
                listener.onAppUpdate(i+1, dataCount);
                
            } catch (UserCancelException e){
                Log.w(TAG, e);
                throw e;
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                IOUtil.close(fis, fos);
            }
        }
    }

    private FileInputStream getFileInStream(LocalAppInfo appInfo) throws FileNotFoundException {
        FileInputStream fis;
        fis = new FileInputStream(appInfo.asFile());
        return fis;
    }

    /**
     * The output name follows the package + versionCode + ".apk" pattern that the reader looks up.
     */
    private FileOutputStream getFileOutStream(File softwareDir, LocalAppInfo appInfo) throws FileNotFoundException {
        FileOutputStream fos;
        fos = new FileOutputStream(new File(softwareDir, getAppFile(appInfo)));
        return fos;
    }

    /**
     * Writes the meta info's toString into info.mt at the root of the export directory, using the
     * platform default charset.
     */
    @Override
    public void writeMetaData(Context context, SdcardBackupMetaInfo sdcardBackupMetaInfo) throws IOException {
        OutputStreamWriter writer = null;
        try {
            prepareExportDir(context, sdcardBackupMetaInfo.backupTime, sdcardBackupMetaInfo.dataNumber, sdcardBackupMetaInfo.fileFullPath);
            File infoFile = initExportFile("info.mt");
            writer = new OutputStreamWriter(new FileOutputStream(infoFile), Charset.defaultCharset());
            writer.write(sdcardBackupMetaInfo.toString());
        } finally {
            IOUtil.close(writer);
        }
    }

    /**
     * index and isFinish are not used here. Each call rewrites the single listing file, named by
     * SDCardBackupUtil from exportDir, with export.toString(), truncating any earlier content.
     */
    @Override
    public void writeToFile(Context context, Protocol export, int index, long time, int count, boolean isFinish, String fileFullPath) throws IOException {
        OutputStreamWriter writer = null;
        try {
            prepareExportDir(context, time, count, fileFullPath);
            File infoFile = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
            writer = new OutputStreamWriter(new FileOutputStream(infoFile), Charset.defaultCharset());
            writer.write(export.toString());
        } finally {
            IOUtil.close(writer);
        }
    }
    
    /**
     * Deletes the default export path for this time and count, but only if it exists, delegating
     * the removal to SDCardBackupUtil.deleteFile.
     */
    public boolean deleteFile(Context context, long time, int count) throws FileNotFoundException {
        File deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName, time, count, format));
        if(deleteFile.exists()){
            return SDCardBackupUtil.deleteFile(deleteFile);
        }
        return false;
    }
    
    /**
     * Because exportDir is still null here, initExportDir's new File(null, name) uses the given
     * path on its own.
     */
    private void prepareExportDir(Context context, long time, int count, String fileFullPath) throws FileNotFoundException {
        if (exportDir == null) {
            if (TextUtils.isEmpty(fileFullPath)) {
                exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(context, modeName, time, count, format));
            } else {
                // For example, "/sdcard/backup/app" becomes "/sdcard/backup/app-tmp".
                fileFullPath += PackageFileWriter.TEM_DIR_STR;
                exportDir = initExportDir(fileFullPath);
            }
        }
    }
    
    /**
     * Must run after a write has set exportDir. It cuts the path at its last "-", so ".../app-tmp"
     * is renamed to ".../app". It returns false when the directory is missing or has no "-tmp"
     * suffix.
     */
    @Override
    public boolean convert2RealFile() {
        File tempDir = exportDir;
        if (tempDir.exists()) {
            if (tempDir.getAbsolutePath().endsWith(PackageFileWriter.TEM_DIR_STR)) {
                String tempDirName = exportDir.getAbsolutePath();
                String realDirName = tempDirName.substring(0, tempDirName.lastIndexOf("-"));
                boolean success = exportDir.renameTo(new File(realDirName));
                Log.d("#####", "convert2RealFile----------" + success);
                return success;
            }
        } 
        return false;
    }
    
    /**
     * A mkdirs failure is only logged, so the returned directory may not exist and later file
     * opens will fail.
     */
    private File initExportDir(String name) {
        File subDir = new File(exportDir, name);
        if(!subDir.exists()){
            if(!subDir.mkdirs()){
                Log.d(TAG, "mkdirs fail:"+subDir);
            }
        }
        return subDir;
    }
    
    private File initExportFile(String name) throws IOException {
        File file = new File(exportDir, name);
        return file;
    }

    private String getAppFile(LocalAppInfo appInfo) {
        return appInfo.getPackageName() + appInfo.getVersionCode() + ".apk";
    }

    /**
     * onUpdate receives percentages from 0 to 90; onAppUpdate receives apps done and data backups
     * done; onAppDataFailed fires once per failed data backup.
     */
    public static interface ProgressListener {
        public void onUpdate(int progress) throws BusinessException;
        public void onAppUpdate(int num, int total);
        public void onAppDataFailed();
    }
}
