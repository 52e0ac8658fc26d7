/*
 * Reads an app backup stored as a plain directory instead of a zip. The directory holds an info.mt
 * meta file, a listing file named after the directory with a .bak or .txt suffix, a software
 * folder of APKs and a data folder of .tar.gz archives. readAppList runs the inherited read, which
 * calls the overridden readFile; that method joins the listing file into one string and passes it
 * to a callback, which parses the "data" array and builds a LocalAppInfo for each APK present on
 * disk. readAppDataList builds on readAppList and keeps only apps that also have a data archive.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.APKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPackageFileReaderV2 extends PackageFileReader{
    protected static final String TAG = "AppPackageFileReaderV2";
    
    /**
     * appDir is the backup directory itself, not its software subfolder; fileName is its last path
     * segment and is used as the listing file's base name.
     */
    private File appDir;
    private String  fileName;

    public AppPackageFileReaderV2(String filePath) {
        super(filePath);
        appDir = new File(filePath);
        fileName = appDir.getName();
    }
     
    /**
     * Resolves the software subfolder and creates it with a single-level mkdir if it is absent. If
     * that fails it throws FileNotFoundException, which escapes readAppList as an IOException from
     * the callback.
     */
    private File getAppDir() throws FileNotFoundException {
        File f = new File(appDir, AppPackageFileWriterV2.APP_DIR);
        if(!f.exists()){
            if(!f.mkdir()){
                throw new FileNotFoundException(f.getAbsolutePath());
            }
        }
        return f;
    }
    
    /**
     * Each JSON entry needs package_name and version_code strings, and the APK is looked up as
     * software/<package><version>.apk; for example "com.foo" and "12" give com.foo12.apk. Entries
     * with no APK are skipped, and entries whose LocalAppInfo cannot be built are logged and
     * skipped. An app is still kept when only loading its resources fails. Malformed JSON is
     * rethrown as IllegalArgumentException. If the listing file is missing, no callback runs and
     * the list is empty.
     */
    public List<AppInfo> readAppList(final Context context) throws IOException, UserCancelException{
        final List<AppInfo> appInfos = new ArrayList<AppInfo>();
        this.read(new ReaderCallback() {
			
			@Override
			public void onReadEntry(String entryContent) throws IOException {
				try {
	                JSONArray json = new JSONObject(entryContent).getJSONArray("data");
	                for(int i = 0; i < json.length(); i++){
	                    JSONObject appJson = json.getJSONObject(i);
	                    String packageName = appJson.getString("package_name");
	                    String versionCode = appJson.getString("version_code");
	                    File apk = new File(getAppDir(), packageName+versionCode+".apk");
	                    if(apk == null || !apk.exists()){
	                        continue;
	                    }
	                    try {
	                        LocalAppInfo appInfo = new LocalAppInfo(context, apk);
	                        try {
	                            appInfo.setResources(APKUtil.getResources(context, apk.getPath()));
	                        } catch (Exception e) {
	                            Log.w(TAG, e);
	                        }
	                        appInfos.add(appInfo);
	                    } catch (Exception e){
	                        Log.w(TAG, e);
	                    }
	                }
	            } catch (JSONException e) {
	                throw new IllegalArgumentException(e);
	            }
			}
		});
        return appInfos;
    }
    
    /**
     * Returns only apps that have both an APK and a data archive, and sets each one's data size to
     * the archive's byte length. When two listing entries share a package name, the later one
     * replaces the earlier in the map. If the data folder cannot be listed, the result is empty.
     */
    public List<AppInfo> readAppDataList(Context context) throws IllegalArgumentException, IOException, JSONException,
                                                        ClassNotFoundException, NoSuchMethodException, InstantiationException,
                                                        IllegalAccessException, InvocationTargetException, UserCancelException{        
        Map<String, AppInfo> appMap = new HashMap<String, AppInfo>();
        List<AppInfo> appDataList = new ArrayList<AppInfo>();
        List<AppInfo> appList = readAppList(context);
        for (AppInfo localAppInfo : appList) {
            appMap.put(localAppInfo.getPackageName(), localAppInfo);
        }
        String[] dataList = getDataList();
        if(dataList == null){
            return new ArrayList<AppInfo>();
        }
        // For "com.foo.tar.gz" the derived package is "com.foo", which is matched against the map;
        // archives without a listed APK are dropped.
        for (String dataName : dataList) {
            String packageName = getDataPackageName(dataName);
            AppInfo localAppInfo = appMap.get(packageName);
            if(localAppInfo != null){
                File dataFile = new File(getDataDir(), dataName);
                localAppInfo.setAppDataSize(dataFile.length());
                appDataList.add(localAppInfo);
            }
        }
        return appDataList;
    }

    /**
     * File.list returns null when the data folder is missing or not a directory, and
     * readAppDataList treats that as no data.
     */
    private String[] getDataList() {
        String[] dataList;
        File dataDir = getDataDir();
        dataList = dataDir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".tar.gz")) {
                    return true;
                }
                return false;
            }
        });
        return dataList;
    }

    private File getDataDir() {
        File dataDir = new File(appDir, AppPackageFileWriterV2.APP_DATA_DIR);
        return dataDir;
    }
    
    /**
     * Removes the 7-character ".tar.gz" suffix. A name that is exactly ".tar.gz" is not longer
     * than the suffix, so it returns null, which matches no map entry.
     */
    private String getDataPackageName(String dataName) {
        if(dataName.length() > ".tar.gz".length()){
            return dataName.substring(0, dataName.length() - ".tar.gz".length());
        }
        return null;
    }
    
    /**
	 * 读取 info.mt 中的备份信息
	 *
	 */
	@Override
	protected String readMetaInfo(String packageFile) throws IOException {
		
		// Replaces the zip lookup: info.mt is read as UTF-8 from inside the directory, and its
		// lines are joined with the line breaks dropped. A missing file yields an empty string.
		StringBuffer metaInfoString = new StringBuffer("");
		String bufferString = "";
		File importFile = new File(packageFile);
		
		File infoFile = new File(importFile, "info.mt");
		
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		if(!infoFile.exists()){
			return metaInfoString.toString();
		}
		try{
			reader = new InputStreamReader(new FileInputStream(infoFile),"UTF-8");
			bufferReader = new BufferedReader(reader);
			
			while((bufferString = bufferReader.readLine()) != null) {
				metaInfoString.append(bufferString);
			}
			
		} finally {
			IOUtil.close(reader, bufferReader);
		}
		
		return metaInfoString.toString();
	}
	
	/**
	 * 读取 .bak 或 .txt 备份内容
	 *
	 */
	@Override
	protected void readFile(ReaderCallback callback, String packageFile) throws IOException, UserCancelException {
		
		// Reads the listing file as UTF-8, concatenates its lines without separators and hands the
		// whole text to the callback in a single onReadEntry call.
		StringBuffer  jsonContent  = new StringBuffer("");
		String bufferString = "";
		File importFile = new File(packageFile);
		
		File infoFile = getImportFile(importFile);
		
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		
		// A missing listing file ends the read silently, without invoking the callback.
		if(!infoFile.exists()){
			return;
		}

		try {
			
			reader = new InputStreamReader(new FileInputStream(infoFile),"UTF-8");
			bufferReader = new BufferedReader(reader);
			
			while((bufferString = bufferReader.readLine()) != null) {
				jsonContent.append(bufferString);
			}
			
			callback.onReadEntry(jsonContent.toString());
			
		} finally {
			IOUtil.close(reader, bufferReader);
		}
	}
	
	/**
	 * Prefers <fileName>.bak. It falls back to <fileName>.txt without checking whether that
	 * exists, so the caller's exists check covers the case where both are absent.
	 */
	private File getImportFile(File importFileDir) {
    	File importFile = new File(importFileDir,fileName+".bak");
    	if(importFile.exists()){
    		return importFile;
    	}
    	importFile = new File(importFileDir,fileName+".txt");
    	return importFile;
	}
}
