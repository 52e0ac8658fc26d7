/*
 * Backs up a user's SMS selection without a checksum round trip. The selection comes from the
 * constructor or the resolver and is required. In select-all mode every SMS matching its time
 * range and keyword is traversed, skipping those in its SMS list; otherwise exactly its SMS list
 * is sent. Both paths fill one request body that batchUploadSms may flush as it grows, and
 * singleBackup sends the rest.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.List;

public class SelectedSmsBackupTask extends SmsBackupTaskAdapter {

	public SelectedSmsBackupTask(Context context, TaskID taskId) {
		super(taskId, context);
	}

	public SelectedSmsBackupTask(Context context) {
		this(context, TaskID.BackupTaskID.SMS);
	}

	public SelectedSmsBackupTask(Context context, SmsChooseResult chooser) {
		this(context, TaskID.BackupTaskID.SMS);
		this.chooseResult = chooser;
	}

	@Override
	protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		// Reports steps 100 and 102 even though no checksum request is made here.
		mockProgressStep(STEP_ONGOING);
		mockProgressStep(ONGOING_CHECKSUM_NET);
		resolveChooseResultData();
		mockProgress();

		backupOtherMode();

		cost = System.currentTimeMillis() - start;
		reaperRecord("LCPSms", "SMS_BACKUP", getUserName(mContext), result, cost, "0", countOfAdd + countOfUpdate);
	}

	protected void resolveChooseResultData() {
		if (this.chooseResult == null) {
			Object param = getParamList(PROBLEM_GET_SMS_CHOOSE_RESULT);
			if (param instanceof SmsChooseResult) {
				this.chooseResult = (SmsChooseResult) param;
			}
		}
		if (this.chooseResult == null) {
			// Thrown before any upload when neither the constructor nor the resolver supplied a
			// selection.
			throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
		}
	}

	private void backupOtherMode() throws IOException {
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		if (this.chooseResult.isSelectedAll()) {
			doBackupSelectedAllSms(requestBody);
		} else {
			doBackupBySmsList(requestBody);
		}

		singleBackup(requestBody);
	}

	private void doBackupSelectedAllSms(final SmsBackupRequest requestBody) {
		String where = getSelectWhereByTimeOrKeyword();
		// Null when the selection has no keyword.
		String[] whereArgs = getWhereArgs();

		final int allTotal = dao.getSmsSize(where, whereArgs);
		SmsVisitor visitor = new SmsVisitor() {

			// In select-all mode the selection's SMS list holds exclusions, compared with
			// Sms.equals.
			List<Sms> excludeIds = chooseResult.getSmsList();

			@Override
			public boolean onVisit(Sms sms, int cur, int total, int offset) throws IOException {
				int realCur = cur + offset;
				notifyStepProgress((realCur * 1.0f) / allTotal);
				// Null rows add nothing but still advance progress.
				if (sms != null && (excludeIds == null || !excludeIds.contains(sms))) {
					requestBody.addSms(sms);
				}
				if (!batchUploadSms(requestBody)) {
					return false;
				}
				return !isCancelled();
			}

		};
		dao.traverseSms(visitor, where, whereArgs, null, -1, 0);
	}

	private String getSelectWhereByTimeOrKeyword() {
		Long startTime = this.chooseResult.getStartTime();
		Long endTime = this.chooseResult.getEndTime();
		String keyword = this.chooseResult.getKeyword();
		return SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
	}

	private void doBackupBySmsList(SmsBackupRequest requestBody) throws IOException {
		List<Sms> smsList = this.chooseResult.getSmsList();
		// A null list adds nothing, yet backupOtherMode still calls singleBackup.
		if (smsList == null) {
			return;
		}
		int allTotal = smsList.size();
		for (int i = 0; i < allTotal; i++) {
			// Progress uses i before the item is added, so four items report 0, 0.25, 0.5 and
			// 0.75.
			notifyStepProgress((i * 1.0f) / allTotal);
			Sms item = smsList.get(i);
			requestBody.addSms(item);
			// Adding stops on false, and backupOtherMode then still runs singleBackup on what was
			// collected.
			if (!batchUploadSms(requestBody)) {
				return;
			}
		}
	}

}
