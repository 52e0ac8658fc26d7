/*
 * Restores SMS from the cloud. Subclasses post batches of messages to the restore endpoint through
 * singleRestore, then pass the parsed messages to saveSms2Db. saveSms2Db queues insert or
 * lock-state update operations against the system SMS provider and flushes them in batches of 50.
 * Progress moves through step codes: setProgressStep closes the old step and opens the new one,
 * and notifyStepProgress maps each step to a slice of the 0–100 range. The first queued operation
 * triggers a one-time pair of timed mock steps (103 and 104), and cancellation, checked per
 * message and after each mock step, surfaces as UserCancelException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.leos.push.PsDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 恢复短信任务适配器
 * 
 * 
 */
public abstract class SmsRestoreTaskAdapter extends AbsSmsChecksumTask {

	protected static final String TAG = "SmsTaskAdapter";

	public static final int SMS_TYPE_NO_OPERATE = 0;
	public static final int SMS_TYPE_NO_CHECKSUM = 1;
	public static final int SMS_TYPE_CHECKSUM = 2;
	public static final int MAX_UPLOAD_SMS_SIZE = 1000;

	protected int backupType;

	/**
	 * Added and updated message counts, accumulated by saveSms2Db and exported by getParams.
	 */
	protected int countOfAdd;
	protected int countOfUpdate;

	protected long start;

	protected long cost;

	private static final int MOCK_SLEEP_TIME = 800;

	public SmsRestoreTaskAdapter(TaskID taskId, Context context) {
		super(taskId, context);
		// Cleared so that the first queued database operation runs the mock steps once.
		isMockProgress = false;
	}

	@Override
	/**
	 *  change progress step status to progressStep
	 */
	protected void setProgressStep(int progressStep) {
		Log.d("SmsTaskAdapter.java", "change progress status : " + progressStep);
		// A backward step is only logged; the step still changes and both notifications still
		// fire.
		if (progressStep < this.curProgressStep) {
			Log.w("SmsTaskAdapter.java", "The current progressStep( " + progressStep
					+ ") should bigger than this.progerssStep( " + this.curProgressStep
					+ ")");
		}
		// notify the current (the old) step to complete
		notifyStepProgress(1);
		// current step change to the progressStep step
		this.curProgressStep = progressStep;
		// notify the current step to start
		notifyStepProgress(0);
	}

	/**
	 * Opens the given step, waits 800 ms, then checks for cancellation; an interrupt during the
	 * wait is logged and swallowed, which also skips that cancellation check.
	 */
	protected void mockProgressStep(int progressType) throws UserCancelException {
		try {
			this.setProgressStep(progressType);
			Thread.sleep(MOCK_SLEEP_TIME);
			if (this.isCancelled()) {
				throw new UserCancelException();
			}
		} catch (InterruptedException e) {
			Log.w(TAG, e);
		}
	}

	protected SmsBackupRequest getDefSmsBackupRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(this.mContext);
		// Both default requests use "-1" as pid together with the device id.
		String pid = "-1";
		return new SmsBackupRequest(deviceId, pid);
	}

	protected SmsRestoreRequest getDefSmsRestoreRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(this.mContext);
		String pid = "-1";
		return new SmsRestoreRequest(deviceId, pid);
	}

	protected void mockProgress() throws UserCancelException {
		// The flag is set only after step 103 completes, so later calls skip both mock steps.
		if (!this.isMockProgress) {
			mockProgressStep(103);
			this.isMockProgress = true;
			if (this.isCancelled()) {
				throw new UserCancelException();
			}
			mockProgressStep(104);
		}
	}

	protected int virtualTaskProgressNumber = 0;
	public static final int ONGOING_RESOTRE_SADD_NET = 107;
	public static final int ONGOING_RESOTRE_DIFF_NET = 108;
	public static final int ONGOING_RESOTRE_AFT = 109;

	/**
	 * Maps the current step and a fraction in [0,1] to an overall percentage, shifted by
	 * virtualTaskProgressNumber; for example step 101 at 0.5 with offset 0 gives 1 + 20 = 21, and
	 * step 109 at 1 gives 99. Steps 107, 108 and other unlisted codes report nothing.
	 */
	protected void notifyStepProgress(float stepProgress) {
		switch (this.curProgressStep) {
		case 1:
			notifyProgress(0);
			break;
		case 100:
			notifyProgress(1);
			break;
		case 101:
			this.notifyProgress(virtualTaskProgressNumber + 1 + (int) (40.0f * stepProgress));
			break;
		case 102:
			this.notifyProgress(virtualTaskProgressNumber + 41 + (int) (1.0f * stepProgress));
			break;
		case 103:
			this.notifyProgress(virtualTaskProgressNumber + 42 + (int) (1.0f * stepProgress));
			break;
		case 104:
			this.notifyProgress(virtualTaskProgressNumber + 43 + (int) (1.0f * stepProgress));
			break;
		case ONGOING_RESOTRE_AFT:
			this.notifyProgress(virtualTaskProgressNumber + 95 + (int) (4.0f * stepProgress));
			break;
		// Integer.MAX_VALUE is the completion step and reports 100 whatever the fraction.
		case Integer.MAX_VALUE:
			// 任务100%完成
			notifyProgress(100.0f);
			break;
		default:
			break;
		}
	}

	@Override
	public Bundle getParams() {
		Bundle tmp = super.getParams();
		tmp.putInt("countOfAdd", this.countOfAdd);
		tmp.putInt("countOfUpdate", this.countOfUpdate);
		return tmp;
	}

	@Override
	protected void tryCanceled() throws UserCancelException {
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
	}

	protected SmsRestoreResponse singleRestore(SmsRestoreRequest requestBody)
			throws IOException, UserCancelException {
		try {
			// An empty data array skips the network call and yields null, so callers must handle a
			// null response.
			if (requestBody.getDataArray().length() == 0) {
				Log.d(TAG, "requestBody里面没有data数据，直接返回true");
				return null;
			}
			return doSmsRestore(requestBody);
		} finally {
			// Runs on every path, including the empty and failing ones, so the request's data is
			// cleared after each call.
			requestBody.removeDate();
		}
	}

	private SmsRestoreResponse doSmsRestore(SmsRestoreRequest requestBody)
			throws IOException, UserCancelException {
		String restoreUrl = "pcs/v3/revert?gzip=true";
		// The roller is built for the relative restore path with gzip requested, and the response
		// text is parsed into SmsRestoreResponse.
		URIRoller roller = SmsUtil.getSmsURIRoller(mContext, restoreUrl);
		String respStr = this.postForText(roller, requestBody.toBytes(), true);
		SmsRestoreResponse response = new SmsRestoreResponse(respStr);
		return response;
	}

	protected void saveSms2Db(List<Sms> smsAllCloud, List<Integer> excludeIds,
			int total, int offset) throws UserCancelException {
		// Skips all work when the task already holds a non-zero result.
		if (this.result != 0) {
			return;
		}
		for (int i = 0; i < smsAllCloud.size(); i++) {
			Sms sms = smsAllCloud.get(i);
			// 任务取消了就中断
			if (isCancelled()) {
				throw new UserCancelException();
			}
			if (sms.getType() == SmsDaoV2.MESSAGE_TYPE_DRAFT) {
				continue;
			}
			// A null excludeIds excludes nothing.
			if (excludeIds == null || !excludeIds.contains(sms.getId())) {
				// Messages are matched against the local cache by a checksum key of their uid. An
				// unknown key means insert and record the lock state, a known key with a different
				// lock state means update, and a known key with the same state is left alone.
				String smsKey = SmsUtil.buildAdlerCrcKey(SmsUtil.getSmsUid(sms));
				Integer cacheLocked = cacheSmsKey2Locks.get(smsKey);
				if (cacheLocked == null) {
					// 本地库没有再插入本地库中
					this.insertSms(sms);
					this.countOfAdd++;
					cacheSmsKey2Locks.put(smsKey, sms.getLocked());
				} else if(cacheLocked != sms.getLocked()) {
					// 更新短信加锁状态
					this.updateSms(sms);
					this.countOfUpdate++;
				}
				// Triggers the one-time mock steps when the first operation is queued.
				isMockProgress();
				// For example, i = 10, offset = 40 and total = 100 report a fraction of 0.5 for
				// the current step; progress is skipped when either offset or total is zero.
				if (offset != 0 && total != 0) {
					this.notifyStepProgress((i + offset) * 1.0f / total);
				}
			}
		}
		// Flushes the final partial batch; without it up to 49 queued operations would never be
		// written.
		commit();
	}

	protected boolean isMockProgress = false;

	private void isMockProgress() throws UserCancelException {
		if (ops.size() == 1) {
			mockProgress();
		}
	}

	private void isCommit() {
		// Each insert or update adds one operation, so a flush happens exactly when 50 are queued.
		if (ops.size() < MAX_OPS_IN_ONE_BATCH) {
			return;
		}
		commit();
	}

	/**
	 * ops is cleared in every case. A failed batch is logged and thrown back, so the task fails
	 * instead of counting messages that were not written.
	 */
	private void commit() {
		if (ops == null || ops.size() == 0) {
			return;
		}
		try {
			// Every exception is rethrown unchecked as IllegalStateException, so callers that only
			// declare UserCancelException still stop.
			this.mContext.getContentResolver().applyBatch(
					SmsDaoV2.SMS_URI.getAuthority(), (ArrayList) ops);
		} catch (RemoteException e) {
			Log.e("ab", "SmsBatch->applyBatch" + e.getMessage());
			Log.w(TAG, e);
			throw new IllegalStateException(e);
		} catch (OperationApplicationException e) {
			Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
			Log.w(TAG, e);
			throw new IllegalStateException(e);
		} catch (UnsupportedOperationException e) {
			Log.w(TAG, e);
			throw new IllegalStateException(e);
		} catch (Exception e) {
			Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
			Log.w(TAG, e);
			throw new IllegalStateException(e);
		} finally {
			ops.clear();
		}
	}

	/**
	 * Pending operations shared by insertSms, updateSms and commit; it is an ArrayList, which the
	 * raw cast in commit relies on.
	 */
	private List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	public static final int MAX_OPS_IN_ONE_BATCH = 50;

	private void updateSms(Sms sms) {
		dao.buildUpdateSms2Opertions(ops, sms);
		isCommit();
	}

	private void insertSms(Sms sms) {
		dao.buildInsertSms2Opertions(ops, sms);
		isCommit();
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result,
			long cost, String operateType, int changeNum) {
		// Sends a tracking event with the user name, the changed message count and a fixed "0"
		// isAuto flag, using the result as the label and the cost truncated to int.
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "smsNum", String.valueOf(changeNum));
		params.put(3, "isAuto", "0");
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action,
				String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}
}
