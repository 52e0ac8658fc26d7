/*
 * Base class for local SD-card app tasks. At start it asks the problem resolver for the list of
 * apps, moves that list into appInfos while adding each app's package and data sizes into
 * totalSize, and stops if no list was found or the task was cancelled. Subclasses call
 * super.startTask first, then work from appInfos and update the counters. getParams publishes
 * those counters, and reaperRecord reports them to the tracking service.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AppSDCardTask extends LocalTask {

	public static final int STATUS_PROGRESS = 2;

	public static final String APP_DIR = "app";

	public static final String MODE_NAME = "APP-";

	public static final String DFT_EXPORT_FORMAT = ".zip";
	
	protected static final String TAG = "AppSDCardTask";
	
	/**
	 * Stays null until startTask loads it. If a subclass sets it beforehand, the resolver is not
	 * asked.
	 */
	protected List<AppInfo> appInfos;
	
	protected int countOfAdd = 0;
	
	protected int countOfDataAdd = 0;
	
	protected int countOfDataFailed = 0;
	
	public static final String PROBLEM_GET_APP_DATA_LIST = "PROBLEM_GET_APP_DATA_LIST";

	/**
	 * Turns the cancel flag into a UserCancelException so that long loops can stop by calling this
	 * between steps.
	 */
	protected void checkThrowCancelException() throws UserCancelException{
		if (isCancelled()) {
			throw new UserCancelException();
		}	
	}
	
	public AppSDCardTask(TaskID taskId, Context context) {
		super(taskId, context);
	}

	private long totalSize;
	
	@Override
	protected void startTask() throws BusinessException, IOException {
		// If there is no resolver, or the resolver returns null or something other than a List,
		// appInfos stays null and the next line throws.
		getParamAppDataList();
		if (appInfos == null) {
			throw new IllegalArgumentException("argument appInfos is null");
		}
		
		checkThrowCancelException();
		
	}
	
	@SuppressWarnings("unchecked")
	private void getParamAppDataList () {
		if (appInfos != null) {
			return;
		}
		Object obj = getParamList(PROBLEM_GET_APP_DATA_LIST);
		if (obj == null) {
			return;
		}
		if(obj instanceof List){
			List<AppInfo> tmpBackupList = (List<AppInfo>) obj;
			appInfos = new ArrayList<AppInfo>(tmpBackupList.size());
			// The size is read before the loop because each removal shrinks the source list. With
			// 3 items the loop removes the head three times, and appInfos keeps their original
			// order, while the resolver's list is left empty.
			int length = tmpBackupList.size();
			for (int i = 0; i < length; i++) {
				AppInfo app = tmpBackupList.remove(0);
				totalSize += getAppDataSize(app);
				appInfos.add(app);
			}	
		}
	}
	
	/**
	 * Package size plus app data size; for example 10 + 5 gives 15 added to totalSize.
	 */
	private long getAppDataSize(AppInfo app) {
		return app.getSize( ) + app.getAppDataSize( );
	}
	
	/**
	 * Returns null when no resolver is set.
	 */
	protected Object getParamList(String problemUri) {
		if (problemResolver != null) {
			return problemResolver.resolve(problemUri, null);
		}
		return null;
	}
	
	
	@Override
	public Bundle getParams() {
		Bundle params = super.getParams();
		params.putInt("countOfAdd", countOfAdd);
		// countOfDataAdd is published under the key "otherCountOfAdd".
		params.putInt("otherCountOfAdd", countOfDataAdd);
        params.putInt("otherCountOfAdd", countOfDataAdd);
		return params;
	}
	
	@Override
	protected void reaperRecord(String operateType, String problemUri, String userName, int returnCode,
			long useTime, String userType, int dataCount) {
		// Sends the app count as a decimal string in slot 2, and narrows useTime to an int through
		// intValue.
		ParamMap paramMap = new ParamMap();
		paramMap.put(1, "userName", userName);
		paramMap.put(2, "appNum", dataCount + "");
		paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(operateType, problemUri, String.valueOf(returnCode),
				Long.valueOf(useTime).intValue(), paramMap);
	}

}
