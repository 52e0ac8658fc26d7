/*
 * Base for app backup and restore tasks. It holds the counters, sizes and timing that subclasses
 * update, adds them to the parameter bundle the parent reports, and ties cancellation to the
 * BackupUtils helper. Subclasses call checkThrowCancelException between steps, and cancel both
 * stops the task and aborts the helper.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.util.concurrent.CancellationException;

public abstract class AbsAppTask extends CloudTask {
	
	public static final int STEP_ONGOING = 100;
	
	public static final int ONGOING_CHECKSUM_PRE = 101;
	
	public static final int ONGOING_CHECKSUM_NET = 102;
	
	public static final int ONGOING_MOCK_ENCRPYT = 103;
	
	public static final int ONGOING_MOCK_GZIP = 104;
	
	public static final int ONGOING_CHECKSUM_RESTORE_PRE = 101;
	
	public static final int ONGOING_CHECKSUM_RESTORE_NET = 102;
	
	protected BackupUtils backupUtil;
	
	protected long start;
	
	protected long cost;
	
	protected long realFlow;
	
	protected int successCount = 0;
	
	protected int notInstallCount;
	
	protected Bundle progressBundle;
	
	protected long currentSize;
	
	protected long totalSize;
	
	protected long previousDownloadedSize;
	
	public AbsAppTask(TaskID taskId, Context context) {
		super(taskId, context);
		backupUtil = new BackupUtils(context);
		
	}

	/**
	 * Sets result to 1 before throwing, so the cancelled outcome is recorded even as the unchecked
	 * exception unwinds the caller's work.
	 */
	protected void checkThrowCancelException() {
		if(isCancelled()) {
			result = 1;
			throw new CancellationException(); 
		}
	}
	
	/**
	 * Returns null when no resolver is attached; otherwise returns what the resolver yields for
	 * the key with a null argument.
	 */
	protected Object getParamList(String problemKey) {
		if(problemResolver != null) {
			return problemResolver.resolve(problemKey, null);
		}
		return null;
	}
	
	@Override
	protected void notifyStart() {
		super.notifyStart();
		setProgressStep(STEP_ONGOING);
		notifyProgress(100.0f);//100%
	}
	
	@Override
	public Bundle getParams() {
		final Bundle bundle = super.getParams();
		bundle.putInt("countOfAdd", successCount);
		bundle.putInt("countOfNotInstall", notInstallCount);
		
		// Reports the parent's real_flow plus this task's own transfers under both gzip_flow and
		// real_flow.
		long flow = realFlow + bundle.getLong("real_flow");
		bundle.putLong("gzip_flow", flow);
	    bundle.putLong("real_flow", flow);
		
		// Entries from progressBundle are applied last, so they overwrite any same-named count or
		// flow keys put above.
		if(progressBundle != null) {
			bundle.putAll(progressBundle);
		}
		
		return bundle;
	}

	@Override
	protected void reaperRecord(String category, String action,
			String userName, int result, long cost,String operateType,int changeNum) {
		// The cost is narrowed to int for the tracking call, and the map carries the user name and
		// change count as strings.
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "appNum", String.valueOf(changeNum));
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance()
			.trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		backupUtil.abort();
	}
	
}
