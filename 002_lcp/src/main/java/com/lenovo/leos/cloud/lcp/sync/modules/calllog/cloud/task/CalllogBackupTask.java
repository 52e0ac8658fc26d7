/*
 * Runs a call-log backup to the cloud. startTask skips the upload with result 110 when the local
 * call log is empty; otherwise it defers to the base task. Either way it reports the elapsed time
 * and counts. Given a checksum response, onStartCalllogTask walks the local log for each listed
 * c_add or diff month and keeps entries whose number is in that month's phone list. It then posts
 * them and records the number the server added.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class CalllogBackupTask extends CalllogTask {
	private static final String TAG = "CalllogBackupTask";
	/**
	 * Progress split point: c_add months fill 0 to 0.5 of the request-building step, and diff
	 * months fill 0.5 to 1.
	 */
	private final static float HALF_PROGRESS = 0.5f;
	private final static long MOCK_SLEEP_800 = 800;


	public CalllogBackupTask(Context context) {
		super(TaskID.BackupTaskID.CALLLOG, context);
	}
	
	@Override
	protected void startTask() throws UserCancelException, IOException {
		start = System.currentTimeMillis();
		String countNum=calllogDao.getCalllogCount(mContext, null, null);
		// An empty or zero count sets result 110 and skips the server exchange entirely.
		if(TextUtils.isEmpty(countNum) || Integer.parseInt(countNum)==0){//数据为空时
			result=110;
		}else{
			super.startTask();
		}
		cost = System.currentTimeMillis()-start;
		// Runs on both paths, reporting the result, the elapsed cost and the sum of added and
		// updated counts.
		reaperRecord("LCPCalllog", "CALLLOG_BACKUP", LSFUtil.getUserName(mContext), result, cost, "0", (countOfAdd+countOfUpdate));		
	}

	@Override
	protected void onStartCalllogTask(CalllogChecksumResponse checksum)
			throws UserCancelException, IOException {
		CalllogBackupResponse backupResponse = doCalllogBackup(checksum);
		// Null means neither c_add nor diff had anything, so the outcome is 0. A non-zero server
		// result becomes -2. Otherwise the server's add_num becomes countOfAdd.
		if (backupResponse == null) {
			result = 0;
		}else if (backupResponse.getResult() != 0) {
			result = -2;
		} else {
			countOfAdd = backupResponse.getAddNum();
		}
	}

	@Override
	public Bundle getParams() {
		Bundle params = super.getParams();
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
		return params;
	}

	private CalllogBackupResponse doCalllogBackup(CalllogChecksumResponse checksum)
			throws UserCancelException, IOException {
		// When the server lists nothing to add or reconcile, no request is built or sent.
		if (!checksum.hasCAdd() && !checksum.hasDiff()) {
			result = 0;
			return null;
		}
		mockEncrpyt();
		notifyProgress(1.0f);

		String calllogUrl = "callhistory/api/v2/backup?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getCalllogServer(mContext),calllogUrl, lenovoId,"records.backup.example");
		mockGzip();
		notifyProgress(1.0f);

		// Steps 53 to 56 mark, in order, staging, compression, request building and upload.
		setProgressStep(55);
		CalllogBackupRequest requestBody = buildSmsBackupRequest(checksum);
		setProgressStep(56);
		String json = postForText(roller, requestBody.toBytes(), true);
		return new CalllogBackupResponse(json);
	}

	// Shows the encryption step for a short while; nothing is encrypted here.
	private void mockEncrpyt() {
		setProgressStep(53);
		try {
			Thread.sleep(MOCK_SLEEP_800);
		} catch (InterruptedException e) {
			Log.w(TAG, e);
		}
	}

	// Shows the compression step for a short while; nothing is compressed here.
	private void mockGzip() {
		setProgressStep(54);
		try {
			Thread.sleep(MOCK_SLEEP_800);
		} catch (InterruptedException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * c_add months are collected first, then diff months, into one request; progress reads 0.5
	 * between the two.
	 */
	private CalllogBackupRequest buildSmsBackupRequest(
			CalllogChecksumResponse checksum) throws UserCancelException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final CalllogBackupRequest requestBody = new CalllogBackupRequest(deviceId);
		buildAddCalllog(requestBody,checksum);
		notifyProgress(0.5f);
		buildDiffSms(requestBody,checksum);
		notifyProgress(1.0f);
		return requestBody;
	}

	private void buildAddCalllog(final CalllogBackupRequest requestBody,CalllogChecksumResponse checksum) throws UserCancelException {

		// Cancellation is checked here before the walk, and each visited record also reports
		// !isCancelled() back to the DAO traversal.
		if (isCancelled()) {
			throw new UserCancelException();
		}

		checksum.traverseContactCAdd(new CalllogChecksumResponse.Visitor() {

			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public void onVisit(float progress, String month,
					final String... phoneList) {
				// Maps this list's progress onto the first half. With two months, the first visit
				// reports 0.5 * 0.5 = 0.25.
				notifyProgress(progress * HALF_PROGRESS);

				// binarySearch below needs a sorted array; if the array were unsorted, matching
				// numbers could be missed.
				Arrays.sort(phoneList);

				try {
					calllogDao.traverseCalllog(mContext, new CalllogDao.Visitor() {
						@Override
						public boolean onVisit(Calllog calllog, int cur, int total) {
							// A null number becomes the empty string because binarySearch would
							// throw when comparing against a null key.
							String number = calllog.number == null ? "" : calllog.number;
		                    if (Arrays.binarySearch(phoneList, number) >= 0) {
		                    	requestBody.addCalllog(calllog);
		                    }
							return !isCancelled();
						}
					}, "date>=? and date<?", computeStartAndEnd(month));
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}

			// Returns a half-open range in epoch milliseconds, from the first instant of the month
			// in the default time zone to the first instant of the next month. Calendar.add rolls
			// December over into January of the following year.
			private String[] computeStartAndEnd(String month)
					throws ParseException {
				String[] startAndEnd = new String[2];
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(month));
				startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, 1);
				startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
				return startAndEnd;
			}
		});
	}

	private void buildDiffSms(final CalllogBackupRequest requestBody,CalllogChecksumResponse checksum) throws UserCancelException {
		if (isCancelled()) {
			throw new UserCancelException();
		}

		checksum.traverseContactDiff(new CalllogChecksumResponse.Visitor() {

			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public void onVisit(float progress, String month,
					final String... phoneList) {
				// Maps progress onto the second half: a visit at 0.5 reports 0.5 + 0.5 * 0.5 =
				// 0.75.
				notifyProgress(HALF_PROGRESS + progress * HALF_PROGRESS);

				Arrays.sort(phoneList);

				try {
					calllogDao.traverseCalllog(mContext, new CalllogDao.Visitor() {
						@Override
						public boolean onVisit(Calllog calllog, int cur, int total) {
							String number = calllog.number == null ? "" : calllog.number;
		                    if (Arrays.binarySearch(phoneList, number) >= 0) {
		                    	requestBody.addCalllog(calllog);
		                    }
							return !isCancelled();
						}
					}, "date>=? and date<?", computeStartAndEnd(month));
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}

			private String[] computeStartAndEnd(String month)
					throws ParseException {
				String[] startAndEnd = new String[2];
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(month));
				startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, 1);
				startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
				return startAndEnd;
			}
		});
	}
}
