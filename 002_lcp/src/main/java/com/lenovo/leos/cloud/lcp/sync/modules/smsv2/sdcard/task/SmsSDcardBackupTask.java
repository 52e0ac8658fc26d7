/*
 * Backs up every local SMS into a package file on the SD card. startTask checks for leftover temp
 * files, counts messages, then walks them ordered by date. Each message is added to a
 * SmsBackupRequest that PackageFileWriter flushes in pages, writing meta info with the last page.
 * Failures set result to 2 (JSON), 7 (IO) or 110 (no messages), and cancellation sets 1. In
 * finally, a nonzero result deletes the temp file, while zero converts it to the real file.
 * Progress runs 0% at step 1, 0–5% while counting, 5–100% during traversal and 100% at
 * Integer.MAX_VALUE.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

/**
 * 执行备份逻辑的过程中，涉及到进度
 * 0%～5%，负责执行初始化工作 STEP_QUERY_TOTALCOUNT-->>STEP_ONGOING_BACKUPING
 * 5%～100%，负责备份数据
 */
public class SmsSDcardBackupTask extends SmsSDCardTask {

	private static final String TAG = "SmsSDcardBackupTask";
	
	private int smsCount = 0;
	private long startTime;
	private long fileNameTime;
	private String fileFullPath;
	/**
	 * One writer per task; it holds the temp file across every page of a run and is closed before
	 * conversion.
	 */
	private PackageFileWriter writer = new PackageFileWriter(MODE_NAME,TEM_EXPORT_FORMAT); //写文件句柄
	public static final String SMS_BACKUP_FILE_FULL_PATH = "SmsBackupFileFullPath";
	private static final int PAGE_NUMBER = 100;
	public static final int STEP_QUERY_TOTALCOUNT = 100;	//初始化值
	public static final int STEP_ONGOING_BACKUPING = 101; //备份中

	/**
	 * Uses the current time as the time in the backup file name.
	 */
	public SmsSDcardBackupTask(Context context){
		this(context,System.currentTimeMillis());
	}

	/**
	 * @param context
	 * @param fileNameTime 指定文件时间
	 */
	public SmsSDcardBackupTask(Context context,long fileNameTime){
		super(TaskID.BackupTaskID.SMS, context);
		this.fileNameTime = fileNameTime;
	}

	@Override
	public void startTask() {
		
		startTime= System.currentTimeMillis();
		try{
			setProgressStep(1);
			
			beforeTask();
			
			startSDCardBackupSms();
			
			writer.close();
			
			setProgressStep(Integer.MAX_VALUE);
			
		}catch (IOException ioe) {
			Log.d(TAG, "startTask IOException", ioe);
			result = 7;
		} finally {
			//删除 .tmp备份文件、记录操作结果
			
			result = isCancelled()?1:result;
			if(result != 0){
				deleteBackupFile();
				
			}else{
				writer.convert2RealFile();
			}
			// Cost and the tracking record are produced on every path, including failures.
			cost = System.currentTimeMillis()-startTime;
			reaperRecord("LCPSms", "SDCARD_SMS_BACKUP",LSFUtil.getUserName(mContext), result, cost,"0",smsCount);

		}
	}
	
	private void startSDCardBackupSms() {
		final SmsBackupRequest requestBody = new SmsBackupRequest("-1","-1");
		setProgressStep(STEP_QUERY_TOTALCOUNT);
		Integer smsNumber = smsDao.getSmsSize(null, null);
		// Moving to this step fires 1 on the counting step (5%) and then 0 here (also 5%), so the
		// bar does not jump.
		setProgressStep(STEP_ONGOING_BACKUPING);
		if(smsNumber != null && smsNumber != 0){
			
			resovleBackupFilePath();
		
			try {
				requestBody.putNumberToJSONroot(smsNumber);
				requestBody.putTimeToJSONroot(fileNameTime);
				requestBody.putCatogaryToJSONroot("sms");
			} catch (JSONException e1) {
				Log.e(TAG, "startSDCardBackupSms JSONException", e1);
				result = 2;
			}
			
			smsDao.traverseSms(new SmsVisitor() {
				
				private int pageCount =0;

				@Override
				public boolean onVisit(Sms sms, final int cur, final int total,
						int offset) { 
					
					// Example: cur 49 of 200 gives 0.245, which is 5+95*0.245, about 28.3%. The
					// last message reaches only (total-1)/total; the MAX_VALUE step supplies 100%.
					notifyStepProgress(1F*cur/total);
					
					requestBody.addSms(sms);
					smsCount++;
					
					try {
						// With 250 messages, pages flush at cur 100, 200 and 249. The first page
						// holds 101 messages, the next 100 and the last 49. A single message
						// flushes at cur 0 because cur+1 equals total.
						if((cur != 0 && ((cur%PAGE_NUMBER) == 0)) || (cur+1 == total)){//如果是第零个,不需要写文件
							
							if(cur+1 == total){//表示最后一个sms了
								writeMetaInfo(smsCount);
							}
							writer.writeToFile(mContext, requestBody, pageCount++,fileNameTime,total,(cur+1) == total,fileFullPath);
							requestBody.clearData();
							// The count is put back after clearing so every page carries the total
							// in its root.
							requestBody.putNumberToJSONroot(smsNumber);
						}
					} catch (IOException e) {
						Log.e(TAG, "startSDCardBackupSms smsDao.traverseSms onVisit IOException", e);
						result = 7;
					} catch (JSONException e) {
						Log.e(TAG, "startSDCardBackupSms smsDao.traverseSms onVisit JSONException", e);
						result = 2;
					}
					
					// Returning false stops the DAO traversal as soon as the task is cancelled.
					return !isCancelled();
				}

				// A failed meta write is only logged and leaves result unchanged.
				private void writeMetaInfo(int sma_count) {
					SdcardBackupMetaInfo meta = new SdcardBackupMetaInfo();
					meta.backupTime = fileNameTime;
					meta.fileFullPath = fileFullPath; //返回完整的路径
					meta.dataNumber = sma_count;
					meta.moduleName = "sms";
					try {
						writer.writeMetaData(mContext, meta);
					} catch (IOException e) {
						Log.e(TAG, "startSDCardBackupSms smsDao.traverseSms writeMetaInfo IOException", e);
					}
				}
			}, null, null, "date", -1, 0);
			
			if (isCancelled()) {
				result = 1;
			}
			
		}else{
			result = 110;
		}		
	}

	/**
	 * Without a resolver fileFullPath stays null, and cleanup falls back to deleting by
	 * fileNameTime.
	 */
	private void resovleBackupFilePath(){
		if (problemResolver != null) {
			fileFullPath =(String) problemResolver.resolve(SMS_BACKUP_FILE_FULL_PATH, null);
		}
	}

	@Override
	protected void beforeTask() throws IOException {
		if (problemResolver != null) {
			String filePath = (String) problemResolver.resolve(SMS_BACKUP_FILE_FULL_PATH, null);
		 	SDCardBackupUtil.detectTmpFile(mContext, filePath);
		}else{
			SDCardBackupUtil.detectTmpFile(mContext, null);
		}
	}

	private void deleteBackupFile() {
		try {
			//结束清理。
			if(TextUtils.isEmpty(fileFullPath)){
				writer.deleteFile(mContext, fileNameTime, null);
			}else{
				File tmpFile = new File(fileFullPath + ".tmp");
				if(tmpFile.exists()){
					tmpFile.delete();
				}
			}
		} catch (FileNotFoundException e) { 
			LogUtil.w(e);
			
		}
	}

	protected void addOtherFinishParam(Bundle bundle) {
		bundle.putInt("countOfAdd", smsCount);
		bundle.putLong("costTime", System.currentTimeMillis()-startTime);
	}
	
	//task 状态convert到取消 时调用，不等待task运行结束
	@Override
	public void cancel() { 
		// Deletion runs on a new thread so the caller is not blocked. It targets the resolved .tmp
		// path, or passes null when no path was set.
		super.cancel();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					writer.deleteFile(mContext, fileNameTime, TextUtils.isEmpty(fileFullPath) ? null : fileFullPath + ".tmp");
				} catch (FileNotFoundException e) {
					Log.e(TAG, "cancel FileNotFoundException", e);
				}
			}
		}).start();
	}

	@Override
	protected void notifyStepProgress(float stepProgress) {
		
		switch (progressStep) {
			case Integer.MAX_VALUE:
				notifyProgress(100F);
				break;
			case 1:
				notifyProgress(0F);
				break;
			case STEP_QUERY_TOTALCOUNT:
				notifyProgress(5F*stepProgress);
				break;
			case STEP_ONGOING_BACKUPING:
				notifyProgress(5F+95F*stepProgress);
				break;
	
			default:
				Log.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
				break;
		}
	}

	@Override
	public Bundle getParams() {
		
		Bundle result = super.getParams();
		
		result.putInt("countOfAdd", smsCount);
		
		return result;
	}

	

	
}
