/*
 * Backs up each selected app in order: it first sends the apk (or links an apk the server already
 * has), then zips the app's data and uploads it to the "appdata" bucket through PilotAPI.
 * resolveData must run before startActionTask, because it fills backupList and totalSize once from
 * the task parameter. The upload steps and progress listeners all report through
 * notifyFileUploadProgress. That method turns cumulative per-app byte counts into deltas on the
 * shared currentSize and writes a percentage to progressBundle. The first nonzero result stops the
 * whole loop.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataBackupTask extends ParentBackupTask {

	/**
	 * Bucket passed to PilotAPI.getInstance for the zipped data uploads.
	 */
	protected static final String APPDATA_BUCKET_NAME = "appdata";
	/**
	 * Filled once by getParamAppDataList; its order is the upload order and supplies the "next
	 * item" name.
	 */
	private List<LocalAppInfo> backupList;
	public static final String PROBLEM_GET_APP_DATA_BACKUP_LIST = "PROBLEM_GET_APP_DATA_BACKUP_LIST";
	public AppDataBackupTask(Context context) {
		super(TaskID.BackupTaskID.APP, context);
	}

	@Override
	protected void startTask() throws UserCancelException,
			BusinessException, IOException {
		
		try {
			start = System.currentTimeMillis();
			resolveData();
			checkCancelOperation();
			startActionTask();
		} finally {
			// Runs even after a cancel or exception, so the record shows the last result and how
			// many apps completed.
			cost = System.currentTimeMillis()-start;
			reaperRecord("LCPApp", "APP_BACKUP",
					getUserName(mContext), result, cost, "0", successCount);
		}
		
	}
	/**
	 * Cumulative size last reported for lastAppInfo, so each progress call adds only the new
	 * bytes.
	 */
	private long previousUploadedSize;
	private AppInfo lastAppInfo;
	private void startActionTask() throws UserCancelException,
			BusinessException, IOException {
		
		for (LocalAppInfo appItem : backupList) {
			checkCancelOperation();
			initUploadParams();
			// Reports one hundredth of the planned size (80 for an 8000-byte item) before any byte
			// is sent.
			notifyFileUploadProgress(appItem, getAppDataSize(appItem)/100, false);
			//-----------Upload App ---------------
			long uploadAppStart = System.currentTimeMillis();
			// Any nonzero result ends the whole backup, and later apps are not attempted.
			if(!uploadApp(appItem)) return;
			long uploadAppEnd  = System.currentTimeMillis();
			LogUtil.d(TAG, "upload App time :"+(uploadAppEnd-uploadAppStart));
			
			//-----------Upload AppData---------------
			if(!uploadAppData(appItem)) return;
			long uploadAppDataEnd = System.currentTimeMillis();
			LogUtil.d(TAG, "upload App data time :"+(uploadAppDataEnd-uploadAppEnd));
			
			// Counts only apps whose apk and data steps both returned 0.
			successCount++;
		}
		
	}
	private boolean uploadApp(LocalAppInfo appItem) throws IOException ,UserCancelException {
		// Stored in the inherited result so the finally block in startTask records it.
		result = singleUploadApp(appItem);
		if(result!=0){
			return false;
		}
		return true;
	}
	private boolean uploadAppData(LocalAppInfo appItem) throws IOException,
			AuthenticationException, ServerRuntimeException {
		// Apps with no data stop after the apk step, which counts as success.
		if(appItem.getAppDataSize()>0){
			calcAppSize(appItem);
			result = singleUploadData(appItem);
			if(result!=0){
				return false;
			}
		}
		return true;
	}
	private void initUploadParams() {
		appSize =0;
		progressBundle = new Bundle();
	}
	/**
	 * Offsets data progress by the apk part. 1000 matches the fixed base used by getAppDataSize
	 * for apps that are only linked.
	 */
	private void calcAppSize(LocalAppInfo appItem) {
		if(appItem.getAppStatus()==AppStatus.EXISTS||appItem.getAppStatus()==AppStatus.BACKUPED){
			appSize = 1000;
		}else{
			appSize = appItem.getSize();
		}
	}
	protected int singleUploadData(LocalAppInfo appItem) throws IOException, AuthenticationException, ServerRuntimeException{
		int result = 0;
		//-------------zip--------------
		AppUtil.checkMemorySizeByAppInfo(mContext, appItem);
		long startZip = System.currentTimeMillis();
		// zipAppdata also replaces the item's appDataSize with the zip's length.
		File zipFile = zipAppdata(appItem);
		long endZip = System.currentTimeMillis();
		LogUtil.d(TAG, "zip app data time :"+(endZip-startZip));
		checkThrowCancelException();
		//------------upload-------------
		AppUtil.checkMemorySizeByAppInfo(mContext, appItem);
		result = uploadData2Pilot(zipFile,appItem);
		return result;
	}
	private int uploadData2Pilot(File zipFile,final LocalAppInfo appItem) throws AuthenticationException, IOException, ServerRuntimeException {
		try {
			long uploadPilotStart = System.currentTimeMillis();
			PilotAPI pilot = PilotAPI.getInstance(APPDATA_BUCKET_NAME);
			LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
			checkThrowCancelException();
			PilotUtils.loadPilotParameter(mContext);
			// Logs in with a service token fetched for the same service id.
			pilot.ensureLogin("sync.service.example",
					lenovoId.getSt("sync.service.example"));
			checkThrowCancelException();
			
			FileInputPipe fileInputPipe = new FileInputPipe(zipFile);
			fileInputPipe.setProgressListener(new ProgressListener(){

				@Override
				public void onSubProgress(long subProgress, long total,
						Bundle extra) {	
					notifyFileUploadProgress(appItem, subProgress, false);
				}
				@Override
				public void onStart(Bundle args) {
				}

				@Override
				public void onProgress(long progress, long total, Bundle extra) {
					notifyFileUploadProgress(appItem, progress, false);
				}

				@Override
				public void onFinish(Bundle args) {
				}
			});
			long uploadPilotEnd = System.currentTimeMillis();
			LogUtil.d(TAG, "prepare pilot time :"+(uploadPilotEnd-uploadPilotStart));
			//================real upload======================
			
			
			pilot.upload(fileInputPipe, buildCallbackArgs(appItem));
			
			
			long uploadEnd = System.currentTimeMillis();
			LogUtil.d(TAG, "upload pilot time :"+(uploadEnd-uploadPilotEnd));
			
			//================real upload======================
		} finally {
			// The zip is removed whether the upload succeeds or throws.
			zipFile.delete();
		}
		// Failures surface only as exceptions, so a normal return is always 0.
		return 0;
	}
	private Map<String, String> buildCallbackArgs(LocalAppInfo appItem) {
		Map<String, String> callbackdata = new HashMap<String, String>();
		callbackdata.put("callback_packageName", appItem.getPackageName());
		// String concatenation turns a null value into the text "null".
		callbackdata.put("callback_versionCode", ""+appItem.getVersionCode());	
		callbackdata.put("callback_publicKey", ""+appItem.getPKMD5());		
		return callbackdata;
	}
	private void resolveData() {
		getParamAppDataList();
		// Also reached when the parameter is missing or is not a List.
		if (null == backupList) {
			throw new IllegalArgumentException(
					"argument bakcupList is null");
		}
		
	}
	private void getParamAppDataList() {
		if (null == backupList ) {
			Object param = getParamList(PROBLEM_GET_APP_DATA_BACKUP_LIST);
			if (param instanceof List<?>) {
				List<LocalAppInfo> tmpBackupList = (List<LocalAppInfo>) param;
				backupList = new ArrayList<LocalAppInfo>(tmpBackupList.size());
				int size = tmpBackupList.size();
				for (int i = 0; i < size; i++) {
					// Removing index 0 each time drains the caller's list while copying it in
					// order.
					LocalAppInfo info = tmpBackupList.remove(0);
					// totalSize is the sum of planned sizes and is the denominator for the
					// percentage.
					totalSize += getAppDataSize(info);
					backupList.add(info);
				}
			}
		}
	}
	/**
	 * Bytes already counted for the apk part of the current item; 0 until calcAppSize runs.
	 */
	private long appSize =0;
	@Override
	protected void notifyFileUploadProgress(AppInfo appInfo, long uploadedSize, boolean isHighSpeed) {
		checkThrowCancelException();
		// A new item starts its cumulative count from zero.
		if(appInfo.equals(lastAppInfo)==false){
			previousUploadedSize = 0;
			lastAppInfo = appInfo;
		}
		LocalAppInfo nextAppInfo = null;
		int position = backupList.indexOf(appInfo);
		if(backupList.size()>position+1){
			nextAppInfo = backupList.get(position+1);
		}
		progressBundle.putString("item_name", appInfo.getName());
		// Planned size minus the apk offset minus the bytes reported so far.
		progressBundle.putLong("item_remain_size", getAppDataSize(appInfo)-appSize-uploadedSize);
		progressBundle.putBoolean("item_is_highspeed", isHighSpeed);
		progressBundle.putBoolean("item_is_installing", false);
		if(nextAppInfo!=null){
			progressBundle.putString("item_next_name", nextAppInfo.getName());
		}
		// Example: the apk reached 5000, so previousUploadedSize is 5000. calcAppSize then sets
		// appSize to 5000, and data reports 1000, which adds 1000 and stores 6000.
		long itemAddSize = uploadedSize+appSize-previousUploadedSize;
		currentSize += itemAddSize;
		realFlow +=itemAddSize;
		previousUploadedSize = uploadedSize+appSize;
		
		// When totalSize is 0, this branch is taken whenever currentSize is not negative, so the
		// division below never sees a zero denominator.
		if(currentSize >= totalSize){ // cap progress at 99
			notifySubProgress(99, 100);
		}else{
			notifySubProgress((int) ((currentSize * 100) / totalSize), 100);
		}	
	}
}
