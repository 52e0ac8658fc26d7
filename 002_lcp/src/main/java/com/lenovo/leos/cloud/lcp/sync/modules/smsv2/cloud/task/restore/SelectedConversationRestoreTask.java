/*
 * Restores SMS from the cloud for the conversations the user picked. The conversation list and the
 * excluded message ids come from the constructor, or from task params when null. A checksum task
 * then compares them with the cloud and reports into step progress through a listener. Messages
 * the cloud reports as missing locally (sAdd), then those that differ (diff), are downloaded one
 * month at a time and saved to the database minus the excluded ids. Elapsed time and the add plus
 * update count are then sent with reaperRecord.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从云端恢复 用户选择的 会话里面的 短信，支持带有进度条的
 */
public class SelectedConversationRestoreTask extends SmsRestoreTaskAdapter {

	private List<SmsConversation> conversationList;
	private List<Integer> excludeIds;


	public SelectedConversationRestoreTask(Context context, TaskID taskId) {
		super(taskId,context);
	}
	public SelectedConversationRestoreTask(Context context) {
		/**
		 * 父类使用  SMS，子类为选中还原 的model
		 */
		super(TaskID.RestoreTaskID.SMS,context);
	}
	
	public SelectedConversationRestoreTask(Context context,List<SmsConversation> conversationList, List<Integer> excludeIds) {
		// Delegates with the arguments in (Context, TaskID) order, then stores both lists; either
		// may be null, in which case resolveData fills it.
		this(context,TaskID.RestoreTaskID.SMS);
		this.conversationList = conversationList;
		this.excludeIds = excludeIds;
	}

	@Override
	protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
		start = System.currentTimeMillis();

		resolveData(); // 处理需要进行的数据


        StepProgressListener checksumListener = new StepProgressListener() {
			@Override
			public boolean onStepProgress(int cur, int total, Bundle data) {
				// Turns checksum progress into a fraction of the current step; for example, 30 of
				// 120 items gives 0.25.
				notifyStepProgress(1f*cur / total);
				return !isCancelled();
			}
		};

		// 从云端拉checksumResp
		ChecksumResponse smsChecksumResp = startChecksumTask(conversationList, checksumListener, true);

		bactchRestoreSmsByChecksum(smsChecksumResp);

		cost = System.currentTimeMillis() - start;

		// Only reached when nothing above throws, so a failed or cancelled restore records nothing
		// here.
		reaperRecord("LCPSms", "SMS_RESTORE", getUserName(mContext), result, cost, "1", countOfAdd + countOfUpdate);


    }


	/**
	 * 解析需要操作的数据
	 * @throws IOException
	 */
	private void resolveData() throws IOException {
		// Values given to the constructor take priority. Params are used only when they have the
		// expected type, and the cast does not check element types.
		if (conversationList == null) {
			Object param = getParamList("PROBLEM_GET_SMS_CONVERSATION");
			if (param instanceof List<?>) {
				conversationList = (List<SmsConversation>) param;
			}
		}

		if(conversationList == null){
			SmsManage manage=new SmsRestoreManageImpl(mContext,getHttpMachine());
			manage.queryConversation(-1, 0);
		}	
		if(excludeIds == null){
			Object param = getParamList("PROBLEM_GET_SMS_EXCLUDE_IDS");
			if (param instanceof List<?>) {
				excludeIds = (List<Integer>) param;
			}
		}
	}




	/**
	 *  根据checksumResp还原短信
	 * @param smsChecksumResp
	 */
	private void bactchRestoreSmsByChecksum(ChecksumResponse smsChecksumResp)
			throws UserCancelException, IOException {

		//  如果没有需要还原的数据，直接返回
		if(!smsChecksumResp.hasSAdd() && !smsChecksumResp.hasDiff()){
			// Nothing to restore counts as success, but an earlier -2 failure is kept.
			if (result != -2) {
				result = 0;
			}
			return;
		}

		// Advances steps 103 to 105 with pauses, and may throw UserCancelException before any
		// download starts.
		mockProgress();

		batchRestoreSms(smsChecksumResp);
	}


	private void  batchRestoreSms(ChecksumResponse smsChecksumResp) throws UserCancelException, IOException {
		// One request object is reused for every month of both lists.
		SmsRestoreRequest requestBody = getDefSmsRestoreRequest();

		// 云端计算的sAdd,代表本地没有，需要还原数据
		setProgressStep(107);
		JSONArray sAddJson = smsChecksumResp.getSAdd();
		oneMonthRestoreSms2Db(requestBody, sAddJson);
		// A non-zero result after the sAdd pass skips the diff pass and the final step 109.
		if(result != 0){
			return;
		}
		// 云端计算的diff的不同，需要还原数据
		setProgressStep(108);
		JSONArray diffJson = smsChecksumResp.getDiff();
		oneMonthRestoreSms2Db(requestBody, diffJson);

		setProgressStep(109);
		notifyProgress(1f);
	}

	/**
	 * 根据checksum 返回的按月数据还原短信
	 * @param requestBody 短信或彩信云端还原请求request
	 * @param jsonArray 云端返回的短信或彩信
	 * @throws IOException
	 */
	private void oneMonthRestoreSms2Db(SmsRestoreRequest requestBody, JSONArray jsonArray)
			throws UserCancelException, IOException {
		if(null == jsonArray || jsonArray.length() == 0){
			return;
		}

		int total = jsonArray.length();

		// Months are processed in order. Cancellation is checked before each download, and months
		// already saved stay saved.
		for (int i = 0; i < total; i++) {
			if(isCancelled()){
				throw new UserCancelException();
			}

			JSONObject oneMonth = jsonArray.optJSONObject(i);

			requestBody.addRestoreBodyByMonth(oneMonth);

			SmsRestoreResponse response = downloadSms(requestBody);

			// 获取 短信列表或者 彩信list
			List<Sms> smsAllCloud = response.getAllSms();

			// 排除excludeIds后，插入到DB
			saveSms2Db(smsAllCloud, excludeIds, 0, 0);

			// removeDate runs before the next month is added. When a download fails it throws
			// first, so this call is skipped.
			requestBody.removeDate();
			// Reports i of total after each month, so with three months the calls are 0/3, 1/3 and
			// 2/3.
			this.notifySubProgress(i, total);
		}
	}




	/**
	 * 在还原的时候调用，用于分批从云端下载短信
	 * @param requestBody
	 * @return
	 * @throws IOException
	 * @throws UserCancelException
	 */
	private SmsRestoreResponse downloadSms(SmsRestoreRequest requestBody) throws IOException, UserCancelException {

		SmsRestoreResponse backupResponse = singleRestore(requestBody);

		// Any non-zero server result becomes an HttpStatusXXXException carrying -2, which ends the
		// month loop and leaves the later months unrestored.
		int result = backupResponse.getResult();
		if (result != 0) {
			result = -2;
			throw new HttpStatusXXXException("服务器返回：" + backupResponse, result);
		}

		return backupResponse;
	}
}
