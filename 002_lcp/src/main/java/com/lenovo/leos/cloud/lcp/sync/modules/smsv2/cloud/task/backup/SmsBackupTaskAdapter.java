/*
 * Provides the shared backup flow for SMS and MMS upload tasks built on the checksum task.
 * Subclasses fill an SmsBackupRequest and pass it to batchUploadSms as it grows, or to
 * singleBackup for the last part. Each successful upload adds the server's add and update counts
 * to countOfAdd and countOfUpdate, which getParams then exposes. Progress is driven by a step
 * number: setProgressStep moves between steps, and notifyStepProgress maps the current step plus a
 * 0 to 1 fraction onto overall task progress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.leos.push.PsDeviceInfo;

import java.io.IOException;

/**
 * 短信/彩信备份云端基类，为备份任务提供统一的公共的业务流程,定义备份时的常量
 */
public abstract  class SmsBackupTaskAdapter extends AbsSmsChecksumTask {

	protected static final String TAG = "SmsTaskAdapter";

	public static final int SMS_TYPE_NO_OPERATE = 0;

	public static final int SMS_TYPE_NO_CHECKSUM = 1;

	public static final int SMS_TYPE_CHECKSUM = 2;

	protected int backupType;

	/**
	 * 统计备份时 新增的短信条数
	 */
	protected int countOfAdd;

	/**
	 * 统计备份时 更新的短信条数
	 */
	protected int countOfUpdate;

	public SmsBackupTaskAdapter(TaskID taskId, Context context) {
		super(taskId,context);
	}


	/**
	 * Batch size at which batchUploadSms sends the pending request: at 999 items it keeps waiting,
	 * and at 1000 it uploads.
	 */
	public static final int MAX_UPLOAD_SMS_SIZE = 1000;

	
	protected long start; // 开始时间
	protected long cost; // 耗时
	/**
	 * 设置进度状态
	 * 进度状态为增量，后面的状态的进度百分比应该比前面的要大
	 * @param progressStep
	 */
	@Override
	protected void setProgressStep(int progressStep){
		Log.d(TAG + ".java", "change progress status : " + progressStep);
		// A lower step is only logged, not rejected, so the new step is still applied and the
		// reported progress can move backwards.
		if(progressStep < super.curProgressStep){
			Log.w(TAG + ".java", "The current progressStep( " + progressStep + 
					") should bigger than this.progerssStep( " + super.curProgressStep +")");
		}
		// Reports the old step as finished (fraction 1) before switching, then reports the new
		// step at fraction 0. For example, going from 101 to 102 with virtualTaskProgressNumber 0
		// reports 41 and then 41 again.
		notifyStepProgress(1);
		super.curProgressStep = progressStep;
		notifyStepProgress(0);
	}
	
	
	private static final int MOCK_SLEEP_TIME = 800; // 模拟弱网时响应毫秒数
	/**
	 * Sets the step, waits MOCK_SLEEP_TIME, then throws UserCancelException if the task was
	 * cancelled in the meantime. An interrupted sleep is only logged, and the cancellation check
	 * for that step is skipped.
	 */
	protected void mockProgressStep(int progressType) throws UserCancelException{
		try {
			setProgressStep(progressType);
			Thread.sleep(MOCK_SLEEP_TIME);
			if(isCancelled()){
				throw new UserCancelException();
			}
		} catch (InterruptedException e) {
			Log.d(TAG,e.getMessage());
		}
	}

	/**
	 * 获取默认的备份请求模版
	 * @return
	 */
	protected SmsBackupRequest  getDefSmsBackupRequest(){
		// Each call builds a new request from the device id and the fixed pid "-1".
		String deviceId = PsDeviceInfo.getDeviceId(mContext);
		String pid = "-1";
		SmsBackupRequest request = new SmsBackupRequest(deviceId, pid);
		return request;
	}
	
	protected SmsRestoreRequest getDefSmsRestoreRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(mContext);
		String pid = "-1";
		SmsRestoreRequest request=new SmsRestoreRequest(deviceId,pid);
		return request;
	}

	/**
	 * Walks through steps 103 and 104, with a pause and a cancel check after each, then sets 105
	 * (ONGOING_BACKUP_NET) with no pause.
	 */
	protected void mockProgress() throws UserCancelException {
		mockProgressStep(103);
		if(isCancelled()){
			throw new UserCancelException();
		}
		mockProgressStep(104);
		setProgressStep(105);
	}
	
	/**
	 * 虚拟任务已占用的进度基数
	 */
	protected int virtualTaskProgressNumber = 0;
	
	public static final int ONGOING_BACKUP_NET = 105;
	public static final int ONGOING_BACKUP_AFT = 106;
	/**
	 * 根据当前进度状态和该步骤内的进度，换算出任务的总进度
	 *  @param stepProgress
	 */
	protected void notifyStepProgress(float stepProgress) {
		// Each step owns a fixed band added on top of virtualTaskProgressNumber: 101 spans 1 to
		// 41, steps 102 to 104 get one point each, 105 spans 44 to 99 and 106 spans 95 to 99.
		// Example: step 105 at fraction 0.5 with base 0 gives 44 + (int) 27.5 = 71. Steps not
		// listed report nothing.
		switch (super.curProgressStep) {
		case 1:// 如果是准备阶段，恒定为0
			notifyProgress(0f);
			break;
		case 100:
			notifyProgress(1f);
			break;
		case 101:
			notifyProgress(virtualTaskProgressNumber + 1 + (int) (40f * stepProgress));
			break;
		case 102:
			notifyProgress(virtualTaskProgressNumber + 41 + (int) (1f * stepProgress));
			break;
		case 103:
			notifyProgress(virtualTaskProgressNumber + 42 + (int) (1f * stepProgress));
			break;
		case 104:
			notifyProgress(virtualTaskProgressNumber + 43 + (int) (1f * stepProgress));
			break;
		case ONGOING_BACKUP_NET:
			notifyProgress(virtualTaskProgressNumber + 44 + (int) (55f * stepProgress));
			break;
		case ONGOING_BACKUP_AFT:
			notifyProgress(virtualTaskProgressNumber + 95 + (int) (4f * stepProgress));
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100f);
			break;
		default:
			break;
		
		}
	}


	@Override
	public Bundle getParams() {
		// Adds the running counts to the parent's bundle under the keys countOfAdd and
		// countOfUpdate.
		Bundle params = super.getParams();

		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
		return params;
	}


	protected boolean singleBackup(SmsBackupRequest requestBody) throws IOException {
		try{
			// An empty batch counts as success and makes no request.
			if(requestBody.getDataArray().length() == 0){
				Log.d(TAG,"requestBody里面没有data数据，直接返回true");
				return true;
			}
			SmsBackupResponse backupResponse = doSmsBackup(requestBody);
			Log.d(TAG,"想要上传：" + requestBody.getDataArray().length() 
					+ "个,实际备份了：" + backupResponse.getAddNum() 
					+ "个，" + requestBody);
			// Any non-zero server result fails the batch and the task (-2), and the add and update
			// counters are left unchanged.
			if (backupResponse.getResult() != 0) {
				result = -2;
				return false;
			}
			countOfAdd += backupResponse.getAddNum();
			countOfUpdate += backupResponse.getUpdateNum();
		}finally{
			// Runs on every path, including the empty-batch return, a failed result and an
			// IOException from the upload.
			requestBody.removeDate();
		}
		// 如果没有异常，返回true
		return true;
	}


	private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody) throws IOException {
		// Posts the request bytes to the pcs/v3/backup path through the SMS roller and parses the
		// reply text; any IOException is left to the caller.
		String bckupUrl = "pcs/v3/backup?gzip=true";
		URIRoller roller = SmsUtil.getSmsURIRoller(mContext,bckupUrl);
		String respStr = postForText(roller, requestBody.toBytes(),true);
		return new SmsBackupResponse(respStr);
	}


	/**
	 * 上传短信 如果 请求信息 中data的短信数量达到1000条 则上传一次
	 * @param requestBody
	 * @throws IOException
	 */
	protected boolean batchUploadSms(SmsBackupRequest requestBody)
			throws IOException {
		// Below 1000 items nothing is sent and true is returned, so a smaller remainder stays in
		// the request until singleBackup is called directly. False only comes from a failed
		// upload.
		int reqbodySize = requestBody.getDataArray().length();

		if (reqbodySize >= MAX_UPLOAD_SMS_SIZE) {
			 if(!singleBackup(requestBody)){
				 return false;
			 }
		}


		return true;
	}
	
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "smsNum", changeNum+"");
		params.put(3, "isAuto", "0");
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");

		// cost is narrowed to int through Long.intValue, and changeNum is sent as the smsNum
		// string.
		TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}


}
