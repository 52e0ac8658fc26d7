/*
 * Picks one of four SMS backup or restore tasks and runs it on a caller's behalf. The constructor
 * sets a default operation from the kind of TaskID, resolveData may replace it with an Integer
 * from the problem resolver, and runSmsTask builds the matching sub-task, gives it this
 * controller's progress listener and resolver, starts it and copies its result. The controller's
 * own progress, finish and reaper-record hooks are empty, so reporting comes from the sub-task.
 * Cancel and the HTTP request hooks are passed on to the sub-task once it exists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedConversationBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedSmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedConversationRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedSmsRestoreTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class SmsDistributedController extends CloudTask {

	public static final String PROBLEM_GET_SMS_OPERATE_TYPE = "PROBLEM_GET_SMS_OPERATE_TYPE";
	
	public static final int OPERATE_TYPE_BACKUP_CONVERSATION = 1;
	
	public static final int OPERATE_TYPE_BACKUP_ITEMS = 2;

	public static final int OPERATE_TYPE_RESTORE_CONVERSATION = 3;

	public static final int OPERATE_TYPE_RESTORE_ITEMS = 4;

	/**
	 * Holds one of the OPERATE_TYPE values; boxed so resolveData can test it for null.
	 */
	private Integer smsType;

	private CloudTask subTask;

	public SmsDistributedController(Context context, TaskID taskID) {
		super(taskID, context);
		// Any TaskID that is not a BackupTaskID defaults to conversation restore.
		if (taskID instanceof TaskID.BackupTaskID) {
			this.smsType = OPERATE_TYPE_BACKUP_CONVERSATION;
		} else {
			this.smsType = OPERATE_TYPE_RESTORE_CONVERSATION;
		}

	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		// resolveData must run first, because it fixes smsType before findSmsTask reads it.
		resolveData();
		runSmsTask();
	}

	private void runSmsTask() {
		subTask = findSmsTask();
		if (subTask == null) {
			// Reached when smsType is non-zero but outside 1 to 4, for example 5.
			throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE parameter is error.");
		}
		subTask.setProgressListener(progressListener);
		subTask.setProblemResolver(problemResolver);
		subTask.start();
		// The result is read as soon as start returns.
		result = subTask.getResult();
	}

	private CloudTask findSmsTask() {
		CloudTask task = null;
		if (OPERATE_TYPE_BACKUP_CONVERSATION == this.smsType) {
			task = new SelectedConversationBackupTask(mContext);
		} else if (OPERATE_TYPE_BACKUP_ITEMS == this.smsType) {
			task = new SelectedSmsBackupTask(mContext);
		} else if (OPERATE_TYPE_RESTORE_CONVERSATION == this.smsType) {
			task = new SelectedConversationRestoreTask(mContext);
		} else if (OPERATE_TYPE_RESTORE_ITEMS == this.smsType) {
			task = new SelectedSmsRestoreTask(mContext);
		}
		return task;
	}

	private void resolveData() {
		Object param = getParamList(PROBLEM_GET_SMS_OPERATE_TYPE);
		// A null or non-Integer answer keeps the default set by the constructor.
		if (param instanceof Integer) {
			this.smsType = (Integer) param;
		}
		// The constructor always sets 1 or 3, and only Integers are assigned, so this fires only
		// when the resolver returns 0.
		if (this.smsType == null || this.smsType == 0) {
			throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE is empty.");
		}
	}

	protected Object getParamList(String problemKey) {
		if (problemResolver != null) {
			return problemResolver.resolve(problemKey, null);
		}
		return null;
	}

	/**
	 * This override and the three empty ones after it suppress the controller's own record and
	 * notifications, leaving them to the sub-task, which shares the same listener.
	 */
	@Override
	protected void reaperRecord(String category, String action, String strUserName, int result, long cost, String receive_send, int count) {
	}

	@Override
	protected void notifySubProgress(int current, int total) {
	}

	@Override
	protected void notifyFinish() {
	}

	@Override
	protected void notifyProgress(float progress) {
	}

	@Override
	public void cancel() {
		// The sub-task is cancelled only if runSmsTask has already created it.
		super.cancel();
		if (subTask != null) {
			subTask.cancel();
		}
	}

	@Override
	public void afterRequest(HttpRequestBase request, HttpResponse httpResponse) {
		super.afterRequest(request, httpResponse);
		if (subTask != null) {
			subTask.afterRequest(request, httpResponse);
		}
	}

	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
		// The sub-task's return value is ignored; only the controller's own answer decides whether
		// the request goes ahead.
		if (subTask != null) {
			subTask.beforeRequest(request, retryReasonException);
		}
		return super.beforeRequest(request, retryReasonException);
	}
}
