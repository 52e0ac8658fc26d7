/*
 * Shared base for SMS cloud tasks that compare local conversations with the server by checksum and
 * then act on the reply. The constructor creates one DAO and a checksum builder bound to it.
 * startChecksumTask loads the conversations, the restore flag and the shared lock map into that
 * builder, builds a request, posts it to the checksum path and parses the text reply. startTask
 * runs the subclass work between starting and stopping the smooth-progress helper, and
 * notifyProgress feeds that helper rather than a listener. Subclasses supply
 * startTaskWithSmoothProgress and can read resolver parameters through getParamList and LIKE
 * arguments through getWhereArgs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.SmsConverChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsSmsChecksumTask extends CloudTask {

	public static final String PROBLEM_GET_SMS_CONVERSATION = "PROBLEM_GET_SMS_CONVERSATION";

	public static final String PROBLEM_GET_SMS_EXCLUDE_IDS = "PROBLEM_GET_SMS_EXCLUDE_IDS";

	public static final String PROBLEM_GET_SMS_CHOOSE_RESULT = "PROBLEM_GET_SMS_CHOOSE_RESULT";

	/**
	 * The same map instance goes to the checksum builder on every checksum call, so whatever is
	 * stored in it lasts for the life of this task.
	 */
	protected Map<String, Integer> cacheSmsKey2Locks = new HashMap<String, Integer>();

	protected SmsDaoV2 dao;

	private SmsConverChecksumBuilder checksumBuilder;

	protected SmsChooseResult chooseResult;

	public static final int STEP_ONGOING = 100;
	public static final int ONGOING_CHECKSUM_PRE = 101;
	public static final int ONGOING_CHECKSUM_NET = 102;
	public static final int ONGOING_MOCK_ENCRPYT = 103;
	public static final int ONGOING_MOCK_GZIP = 104;

	/**
	 * The restore steps reuse the values 101 and 102, so backup and restore checksum phases report
	 * the same step numbers.
	 */
	public static final int ONGOING_CHECKSUM_RESTORE_PRE = 101;
	public static final int ONGOING_CHECKSUM_RESTORE_NET = 102;

	public AbsSmsChecksumTask(TaskID taskId, Context context) {
		super(taskId, context);
		dao = new SmsDaoV2Impl(context);
		checksumBuilder = new SmsConverChecksumBuilder(mContext, dao);
	}

	/**
	 * The builder is a single field, and each call overwrites the conversations, restore flag and
	 * lock map that an earlier call set.
	 */
	protected ChecksumResponse startChecksumTask(
			List<SmsConversation> smsConversation,
			StepProgressListener checksumListener, boolean isRestore)
			throws UserCancelException, IOException {
		checksumBuilder.setSmsConversation(smsConversation);
		checksumBuilder.setRestore(isRestore);
		checksumBuilder.setCacheSmsKey2Locks(cacheSmsKey2Locks);
		ChecksumResponse checksumResponse = getChecksumResponse(checksumListener);
		// A non-zero checksum result sets the task result to -2, but the response is still
		// returned so the caller can carry on.
		if (checksumResponse.getResult() != 0) {
			result = -2;
		}
		// Checked after the post, so a cancel during the network call ends as UserCancelException
		// rather than as a normal return.
		tryCanceled();
		return checksumResponse;
	}

	protected void tryCanceled() throws UserCancelException {
		if (isCancelled())
			throw new UserCancelException();

	}

	private ChecksumResponse getChecksumResponse(
			StepProgressListener checksumListener) throws UserCancelException,
			IOException {
		// Step 101 covers building the request and step 102 the network call.
		setProgressStep(ONGOING_CHECKSUM_PRE);
		ChecksumRequest request = checksumBuilder
				.buildChecksumRequest(checksumListener);
		// Building can take long and reports through the listener, so cancellation is checked
		// again before any request is sent.
		tryCanceled();
		setProgressStep(ONGOING_CHECKSUM_NET);
		String path = "pcs/v3/checksum?gzip=true";
		URIRoller roller = SmsUtil.getSmsURIRoller(mContext, path);
		String respStr = postForText(roller, request.toBytes(), true);
		return new ChecksumResponse(respStr);
	}

	/**
	 * Returns null when no resolver is set; otherwise whatever the resolver gives for the key,
	 * which callers check with instanceof.
	 */
	protected Object getParamList(String problemKey) {
		if (problemResolver != null) {
			return problemResolver.resolve(problemKey, null);
		}
		return null;
	}

	@Override
	protected void notifyStart() {
		super.notifyStart();
		setProgressStep(STEP_ONGOING);
		// Through the overridden notifyProgress this becomes real progress 1, since (int) 1.0f is
		// 1.
		notifyProgress(1.0f);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		smoothProgress.start();
		try {
			startTaskWithSmoothProgress();
			// Reached only when the subclass work returns normally; on an exception the finally
			// block still stops the helper.
			smoothProgress.waitingForFinish();
		} finally {
			smoothProgress.stop();
		}
	}

	protected abstract void startTaskWithSmoothProgress()
			throws BusinessException, IOException;

	@Override
	protected void notifyProgress(float current) {
		// The float is truncated: 0.5f becomes 0, 1.0f becomes 1 and 37.9f becomes 37.
		int step = (int) current;
		smoothProgress.setRealProgress(step);
	}

	/**
	 * Returns null when there is no keyword; otherwise a LIKE pattern with /, % and _ escaped by "/"
	 * and "/" as the escape character, e.g. "5%" becomes "%5/%%".
	 */
	protected String[] getWhereArgs() {
		String keyword = this.chooseResult.getKeyword();
		String[] whereArgs = null;
		if (!TextUtils.isEmpty(keyword)) {
			// The escape character is doubled first, so the slashes added for % and _ are not
			// doubled again: "a/_" becomes "a//_" and then "a///_".
			keyword = keyword.replace("/", "//");
			if (keyword.indexOf("%") > -1) {
				// replaceAll takes a regex, but % and _ are not regex metacharacters and "/%"
				// holds no $ or backslash, so the replacement is literal.
				keyword = keyword.replaceAll("%", "/%");
			}
			if (keyword.indexOf("_") > -1) {
				keyword = keyword.replaceAll("_", "/_");
			}
			// Two arguments are returned, so the selection they are used with needs two
			// placeholders.
			whereArgs = new String[] { "%" + keyword + "%", "/" };
		}
		return whereArgs;
	}
}
