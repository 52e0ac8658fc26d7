/*
 * Backs up the chosen apps to the SD card. After the base class loads the list, it builds an
 * AppBackupRequest that names each app, then writes the metadata and the request through an
 * AppPackageFileWriterV2 to a "-tmp" file. Next it copies the app packages while sending progress
 * callbacks. The finally block in startTask either turns the temporary file into the real file or
 * deletes it, and reports the outcome each time; cancel also deletes the temporary file. The
 * target path and time come from the problem resolver.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.backup;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileWriterV2;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppSDCardTask {
	
	private AppPackageFileWriterV2 writer;
	
	/**
	 * Both this and fileFullPath are set only by resovleBackupFilePath, so they keep their
	 * defaults when the list is empty.
	 */
	private long time;
	
	private String fileFullPath;
	
	public static final String APP_BACKUP_FILE_FULL_PATH = "APPBackupFileFullPath";
	public static final String BACKUP_FILE_FULL_PATH = "contactBackupFileFullPath";
	public static final String APP_PACKAGE_NAME_NEED_FILTER = "appPackageNameNeedFilter";
	public static final String BACKUP_FILE_TIME = "CONTACT_BACKUP_FILE_TIME";
    
	public AppSDcardBackupTask(Context context) {
		super(TaskID.BackupTaskID.APP, context);
		writer = new AppPackageFileWriterV2(context, MODE_NAME, "-tmp");
	}

	@Override
	protected void beforeTask() throws IOException {
		
	}
	
	@Override
	protected void startTask() throws IOException, BusinessException {

		long startTimeMillis = System.currentTimeMillis();
		// If this throws, it does so before the try, so neither cleanup nor tracking runs.
		super.startTask();
		// Stays false if any exception leaves the try, a user cancel included, so the finally
		// block deletes the temporary file.
		boolean completed = false;
		try {
			setProgressStep(1);
			//处理任务
			startAppSDCardBackup();
			completed = true;
		}
		finally {
		
			// Any nonzero result, including 110 for an empty list, deletes the temporary file;
			// only a run that completes with result 0 turns it into the real file.
			if (result != 0 || !completed) {
				try {
					writer.deleteFile(mContext, time, fileFullPath + "-tmp");
				}
				catch (FileNotFoundException e) {
					android.util.Log.w(TAG, e.getMessage());
				}
			} else {
				writer.convert2RealFile();
			}
			// Runs on every path through the finally block, reporting the result and the final
			// countOfAdd.
			reaperRecord("LCPApp", "SDCARD_APP_BACKUP", LSFUtil.getUserName(mContext), result,
					System.currentTimeMillis() - startTimeMillis, "0", countOfAdd);
			
		}
	}

	private void startAppSDCardBackup() throws IOException, UserCancelException {
		setProgressStep(2);
		AppBackupRequest body = new AppBackupRequest( );
		// Result 110 is set before the path is resolved, so nothing is written.
		if (appInfos == null || appInfos.size() == 0) {
			result = 110;
		    return;	
		}
		
		resovleBackupFilePath();
		
		for (int i = 0; i < appInfos.size(); i++) {
			// Checking before each app lets a long list stop early on cancel.
			checkThrowCancelException();
			AppInfo app = appInfos.get(i);
			body.addApp(app);
		}
		
		// Must come before writeToFile, because it also puts the count, time and category into the
		// body's root.
		writeMetaInfo(body);
		
		checkThrowCancelException();
		writer.writeToFile(mContext, body, 1, time, appInfos.size(), true, fileFullPath);
		checkThrowCancelException();
		// onUpdate checks for cancel, so a cancel stops the copy from inside the writer.
		// onAppUpdate replaces both counters with the writer's running totals rather than adding
		// to them.
		writer.copyToFile(mContext, appInfos, time, new AppPackageFileWriterV2.ProgressListener() {

			@Override
			public void onUpdate(int progress) throws BusinessException {
				checkThrowCancelException();
				notifyProgress(progress);
			}

			@Override
			public void onAppUpdate(int countOfAdd, int countOfDataAdd) {
				AppSDcardBackupTask.this.countOfAdd = countOfAdd;
				AppSDcardBackupTask.this.countOfDataAdd = countOfDataAdd;
			}

			@Override
			public void onAppDataFailed() {
				countOfDataFailed++;
			}
		}, fileFullPath);
		//清除JSONArray 
         body.clearData();
	}

	/**
	 * Without a resolver, both fields keep their earlier values. The time value is unboxed from
	 * the resolver's result.
	 */
	private void resovleBackupFilePath() {
		if (problemResolver != null) {
			fileFullPath = (String)problemResolver.resolve(BACKUP_FILE_FULL_PATH, null);
			time = (Long) problemResolver.resolve(BACKUP_FILE_TIME, null);
		}
	}
	
	private void writeMetaInfo(AppBackupRequest body) throws IOException {
		SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
		info.backupTime = time;
		info.fileFullPath = fileFullPath;
		// The same app count goes into the metadata file and into the body's local_number field.
		info.dataNumber = appInfos.size();
		info.moduleName = APP_DIR;
		writer.writeMetaData(mContext, info);
		try{
			//写入属性
			body.putNumberToJSONroot(appInfos.size());
			body.putTimeToJSONroot(time);
			body.putCatogaryToJSONroot(APP_DIR);
		}catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

	}

	@Override
	public void cancel() {
		super.cancel();

		// The deletion runs on a new thread so cancel returns without waiting for file I/O. It
		// uses whatever time and fileFullPath are set at that moment.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					writer.deleteFile(mContext, time, fileFullPath + "-tmp");
				}
				catch (FileNotFoundException e) {
					android.util.Log.w(TAG, e.getMessage());
				}
			}
		}).start();
	}

}
