/*
 * Base for SMS tasks that work on the SD card. It creates the SMS DAO for subclasses and turns
 * each change of progress step into two calls of the abstract notifyStepProgress: one that
 * completes the old step and one that starts the new step. Finished runs are reported to the
 * tracking service with a fixed set of numbered parameters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;

public abstract class SmsSDCardTask extends LocalTask{

	/**
	 * Passed by the backup subclass to PackageFileWriter as the name prefix and the temporary file
	 * suffix.
	 */
	public static final String MODE_NAME = "SMS-";
	
	public static final String TEM_EXPORT_FORMAT = ".zip.tmp";
	
	
	protected SmsDaoV2 smsDao;
	
	protected long cost;
	
	public static final String PROBLEM_NAME_GET_PACKAGE_PATH = "GET_PACKAGE_PATH";

	public SmsSDCardTask(TaskID taskId, Context context) {
		super(taskId, context);
		smsDao=new SmsDaoV2Impl(context);
	}
	
	/**
	 * Fires 1 while progressStep still holds the old step so that step's bar fills, then switches
	 * and fires 0 for the new step. A lower step is only logged, not rejected.
	 */
	@Override
	protected void setProgressStep(int progressStep) {
		Log.d("SmsTaskAdapter.java", "change progress status : "+progressStep);
		if(progressStep < this.progressStep){
			Log.w("SmsTaskAdapter.java", "The current progressStep( "+progressStep+") should bigger than this.progerssStep( "+this.progressStep+")");
		}
		//补齐当前的进度条
		notifyStepProgress(1F);
		
		this.progressStep = progressStep;
		//初始化新的进度条
		notifyStepProgress(0F);
	}
	
	protected abstract void notifyStepProgress(float stepProgress);
	
	@Override
	protected void beforeTask() throws IOException{
	}

	/**
	 * The isAuto argument is not read; "0" is always sent. The result goes out as a string label,
	 * and cost is narrowed to an int.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName,
			int result, long cost, String isAuto, int smsNum) {

		ParamMap param = new ParamMap();
		param.put(1, "userName", userName);
		param.put(2, "smsNum", smsNum+"");
		param.put(3, "isAuto", "0");
		param.put(5, "APPTOKEN", "YOUR_APP_TOKEN");	
		TrackServiceImpl.getInstance().trackEvent(category,action,String.valueOf(result), Long.valueOf(cost).intValue(),param);
	}

}
