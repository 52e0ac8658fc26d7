/*
 * Backs up the SMS of chosen conversations, or of every conversation when none are given,
 * uploading only what the checksum reply lists as new or different. It takes the conversation list
 * and excluded message IDs from the constructor or the resolver, runs the checksum, and walks the
 * new and differing entries with one visitor if there are any. For each entry the visitor builds a
 * thread_id and month WHERE clause, traverses the matching SMS through the DAO and adds each
 * non-excluded message to one shared request body, which batchUploadSms may flush along the way;
 * singleBackup sends what remains. Progress is messages seen over all messages in the chosen
 * conversations.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SelectedConversationBackupTask extends SmsBackupTaskAdapter {

	public SelectedConversationBackupTask(Context context, TaskID taskId) {
		super(taskId, context);
	}

	public SelectedConversationBackupTask(Context context) {
		this(context, TaskID.BackupTaskID.SMS);
	}

	public SelectedConversationBackupTask(Context context, List<SmsConversation> conversationList, List<Integer> excludeIds) {
		this(context, TaskID.BackupTaskID.SMS);
		this.conversationList = conversationList;
		this.excludeIds = excludeIds;
	}

	/**
	 * Null means "take it from the resolver, or fall back to all conversations".
	 */
	private List<SmsConversation> conversationList;

	/**
	 * May stay null, which the visitor treats as excluding nothing.
	 */
	private List<Integer> excludeIds;

	@Override
	protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		resolveData();
		StepProgressListener checksumListener = initStepProgressListener();
		ChecksumResponse smsChecksumResp = startChecksumTask(conversationList, checksumListener, false);
		startActionTask(smsChecksumResp);
		cost = System.currentTimeMillis() - start;
		reaperRecord("LCPSms", "SMS_BACKUP", getUserName(mContext), result, cost, "1", countOfAdd + countOfUpdate);
	}

	private StepProgressListener initStepProgressListener() {
		StepProgressListener checksumListener = new StepProgressListener() {
			@Override
			public boolean onStepProgress(int cur, int total, Bundle smsObjectTem) {
				notifyStepProgress((cur * 1.0f) / total);
				// Returns false once the task is cancelled.
				return !isCancelled();
			}
		};
		return checksumListener;
	}

	private void resolveData() {
		if (this.conversationList == null) {
			Object param = getParamList(PROBLEM_GET_SMS_CONVERSATION);
			if (param instanceof List) {
				this.conversationList = (List<SmsConversation>) param;
			}
		}
		// 全量
		if (this.conversationList == null) {
			this.conversationList = getAllConversation();
		}

		if (this.excludeIds == null) {
			Object param = getParamList(PROBLEM_GET_SMS_EXCLUDE_IDS);
			if (param instanceof List) {
				this.excludeIds = (List<Integer>) param;
			}
		}
	}

	private List<SmsConversation> getAllConversation() {
		return dao.queryConversation(-1, 0);
	}

	private void startActionTask(ChecksumResponse smsChecksumResp) throws BusinessException, IOException {
		// When the server lists nothing new or different, nothing is uploaded and the result
		// becomes 0, unless the checksum already set -2.
		if (!smsChecksumResp.hasCAdd() && !smsChecksumResp.hasDiff()) {
			if (result != -2) {
				result = 0;
			}
			return;
		}
		mockProgress();
		batchUploadSms(smsChecksumResp);
	}

	private void batchUploadSms(ChecksumResponse smsChecksumResp) throws UserCancelException, IOException {
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		SmsBackupContactVisitor backupContactVisitor = initBackupVisitor(requestBody);
		// The same visitor serves both traversals, so lastQueryTotal keeps growing across them and
		// progress does not restart for the differing entries.
		smsChecksumResp.traverseContactCAdd(backupContactVisitor);
		tryCanceled();
		smsChecksumResp.traverseContactDiff(backupContactVisitor);
		tryCanceled();
		// Sends whatever the batch uploads left in the request body.
		singleBackup(requestBody);
		notifyProgress(1.0f);
	}

	private SmsBackupContactVisitor initBackupVisitor(SmsBackupRequest requestBody) {
		SmsBackupContactVisitor backupContactVisitor = new SmsBackupContactVisitor();
		String conversWhere = SmsUtil.buildSmsConversWhere(conversationList);
		// The message count of the chosen conversations is the progress denominator for every
		// visit.
		int allTotal = dao.getSmsSize(conversWhere, null);
		backupContactVisitor.setAllTotal(allTotal);
		backupContactVisitor.setRequestBody(requestBody);
		return backupContactVisitor;
	}

	public class SmsBackupContactVisitor implements ChecksumResponse.Visitor {

		private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		private SmsBackupRequest requestBody;
		private int allTotal = 0;
		/**
		 * Running count of messages matched by earlier visits, added to each position so progress
		 * spans all visits.
		 */
		private int lastQueryTotal = 0;

		public void setLastQueryTotal(int lastQueryTotal) {
			this.lastQueryTotal = lastQueryTotal;
		}

		@Override
		public void onVisit(float progress, String phone, String... args) {
			// Once cancelled, later visits return at once without querying.
			if (isCancelled()) {
				return;
			}
			// Sorts the numbers in place, so thread IDs are appended in sorted phone order.
			Arrays.sort(args);

			// The value named phone is parsed as a yyyyMM month; the phone numbers arrive in args.
			String monthDateWhere = buildMonthDateWhere(phone);
			String cWhere = buildSmsPhoneWhereByConvers(conversationList, args);
			// Gives a clause shaped like " thread_id in ( '12','40' )  and date>=… and date<…".
			String where = cWhere + monthDateWhere;
			int ontimeTotal = dao.getSmsSize(where, null);
			// Each matching row goes to the SmsVisitor field declared below.
			dao.traverseSms(visitor, where, null, null, -1, 0);
			this.lastQueryTotal = lastQueryTotal + ontimeTotal;
		}

		private String buildSmsPhoneWhereByConvers(List<SmsConversation> smsConversation, String[] phoneList) {
			// Both null yields a match-all clause; a null conversation list with numbers present
			// falls back to looking up threads by phone.
			if (smsConversation == null && phoneList == null) {
				return " 1=1 ";
			}
			StringBuilder sb = new StringBuilder();
			sb.append(" thread_id in ( ");
			for (String phone : phoneList) {
				findThreadId(smsConversation, sb, phone);
			}
			// Drops the trailing comma; if no ID was appended the builder ends in "( ", nothing is
			// removed and the clause becomes " thread_id in (  ) ".
			if (",".equals(sb.substring(sb.length() - 1, sb.length()))) {
				sb = sb.delete(sb.length() - 1, sb.length());
			}
			sb.append(" ) ");
			return sb.toString();
		}

		private void findThreadId(List<SmsConversation> smsConversation, StringBuilder sb, String phone) {
			if (smsConversation == null) {
				// 全量
				getThreadIdByPhone(sb, phone);
			} else {
				getThreadIdByConversation(smsConversation, sb, phone);
			}
		}

		private void getThreadIdByConversation(List<SmsConversation> smsConversation, StringBuilder sb, String phone) {
			boolean isFindThreadId = false;
			// 部分
			for (int i = 0; i < smsConversation.size(); i++) {
				SmsConversation convers = smsConversation.get(i);
				String conversPhone = SmsUtil.formatPhone(convers.getAddress());
				if (phone.equals(conversPhone)) {
					sb.append("\'");
					sb.append(convers.getThreadId());
					sb.append("\',");
					isFindThreadId = true;
				}
			}
			// not in the conversation list, look up by phone number
			if (!isFindThreadId) {
				getThreadIdByPhone(sb, phone);
			}
		}

		private void getThreadIdByPhone(StringBuilder sb, String phone) {
			// Empty numbers add nothing to the list.
			if (!TextUtils.isEmpty(phone)) {
				int threadId = dao.queryThreadIdByPhoneNumber(phone);
				sb.append("\'");
				sb.append(threadId);
				sb.append("\',");
			}
		}

		private String buildMonthDateWhere(String month) {
			Calendar cal = Calendar.getInstance();
			try {
				// On a parse failure the calendar keeps the current time, so the window runs from
				// now to one month later.
				cal.setTime(df.parse(month));
			} catch (ParseException e) {
				Log.w("SmsTaskAdapter", e);
			}
			String beginTime = String.valueOf(cal.getTimeInMillis());
			cal.add(Calendar.MONTH, 1);
			String endTime = String.valueOf(cal.getTimeInMillis());
			// A yyyyMM value gives a window from the first millisecond of that month, in local
			// time, up to but not including the first of the next.
			return " and date>=" + beginTime + " and date<" + endTime;
		}

		private SmsVisitor visitor = new SmsVisitor() {

			@Override
			public boolean onVisit(Sms sms, int cur, int total, int offset) throws IOException {
				// Excluded messages are skipped with no progress update or upload; returning true
				// keeps the traversal going.
				if (excludeIds != null && excludeIds.contains(sms.getId())) {
					return true;
				}
				// For example cur 3, offset 0 and lastQueryTotal 20 give 23, which is 0.46 of an
				// allTotal of 50.
				int realCur = cur + offset + lastQueryTotal;
				notifyStepProgress((realCur * 1.0f) / allTotal);
				String addr = sms.getAddress() == null ? "" : sms.getAddress();
				String phoneNum = SmsUtil.formatPhone(addr);
				// A message whose formatted address is empty is not added, but batchUploadSms is
				// still called.
				if (!TextUtils.isEmpty(phoneNum)) {
					requestBody.addSms(sms);
				}
				// A false from batchUploadSms stops the traversal.
				if (!batchUploadSms(requestBody)) {
					return false;
				}
				return !isCancelled();
			}

		};

		public void setRequestBody(SmsBackupRequest requestBody) {
			this.requestBody = requestBody;

		}

		public void setAllTotal(int allTotal) {
			this.allTotal = allTotal;
		}
	}
}
