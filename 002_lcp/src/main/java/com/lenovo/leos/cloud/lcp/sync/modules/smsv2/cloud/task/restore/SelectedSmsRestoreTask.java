/*
 * Restores SMS the user selected in the message screen, as described by an SmsChooseResult taken
 * from the constructor or from task params. It first caches the lock state of local messages that
 * match the chosen time range and keyword, keyed by SmsUtil.buildAdlerCrcKey of each message's
 * uid. In select-all mode it runs the same query against the cloud 1000 messages at a time and
 * saves each page minus the messages listed in the chooser. Otherwise it saves the chooser's
 * message list directly. Elapsed time and the add plus update count are then sent with
 * reaperRecord.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  选中本地还原 短信，或者选择云端还原短信
 */
public class SelectedSmsRestoreTask extends SmsRestoreTaskAdapter {

	public SelectedSmsRestoreTask(Context context, TaskID taskId) {
		super(taskId,context);
	}
	public SelectedSmsRestoreTask(Context context) {
		/**
		 * 父类使用  SMS，子类为选中还原 的model
		 */
		super(TaskID.RestoreTaskID.SMS,context);
	}
	
	public SelectedSmsRestoreTask(Context context, SmsChooseResult chooser) {
		this(context,TaskID.RestoreTaskID.SMS);
		// chooseResult is inherited; when this constructor is not used, resolveChooseResultData
		// fills it.
		this.chooseResult = chooser;
	}

	@Override
	protected void startTaskWithSmoothProgress() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		resolveChooseResultData();
		// 从DB 中 缓存需要进行的数据
		doRestoreCache();
		// The lock cache is built first, so it is in place before either restore path saves
		// messages.
		if(chooseResult.isSelectedAll()){
			doRestoreSelectedAllSms();
		}else{
			doRestoreBySmsList();
		}
		
		cost = System.currentTimeMillis() - start;
		super.reaperRecord("LCPSms", "SMS_RESTORE",
				getUserName(mContext), result, cost, "1", countOfAdd + countOfUpdate);

	}

	
	protected void resolveChooseResultData() {
		// The constructor value wins. Otherwise the param is used only if it is an
		// SmsChooseResult, and a missing one stops the task with IllegalArgumentException before
		// any work is done.
		if(this.chooseResult == null){
			Object param = getParamList("PROBLEM_GET_SMS_CHOOSE_RESULT");
			if (param instanceof SmsChooseResult) {
				this.chooseResult = (SmsChooseResult) param;
			}
		}
		if(this.chooseResult == null){
			throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
		}
	}

	/**
	 * (2) 短信界面中，选中联系人或者短信部分
	 * @throws UserCancelException 
	 */
	private void doRestoreBySmsList() throws UserCancelException {
		List<Sms> smsList = chooseResult.getSmsList();
		// A null list restores nothing and leaves result as it was.
		if(smsList == null){
			return ;
		}
		int total = smsList.size();
		// Passes no exclude list, with total set to the list size and offset 0.
		saveSms2Db(smsList,null, total, 0);
	}

	/**
	 * (3) 短信界面中，全选中时：直接使用查询条件去云端分批查询并还原(每页1000条）
	 * @throws UserCancelException 
	 */
	private void doRestoreSelectedAllSms() throws UserCancelException {

		// total is the chooser's full count. Example: 2500 gives 3 pages at offsets 0, 1000 and
		// 2000, while 0 gives no pages.
		int total = chooseResult.getAllSmsListSize();

		int offset = 0; // offset从0开始
		int querySize = getQuerySize(total, LIMIT);

		for(int i=0; i<querySize; i++){
			SmsRestoreResponse response = getResponseByChooser(LIMIT, offset);
			// A failed page makes getResponseByChooser return null, with result -2.
			if (response == null) {
				return;
			}
			List<Sms> smsAllCloud = response.getAllSms();
			// In select-all mode the listed messages are excluded, not included. If getSmsList is
			// null, nothing is excluded.
			List<Integer> excludeIds = buildExcludeIds();
			// The exclude list is rebuilt from the chooser's list for every page.
			saveSms2Db(smsAllCloud, excludeIds, total, offset);
			offset += LIMIT;

			// Progress is reported after each page as i / querySize, so three pages report 0, 1/3
			// and 2/3.
			notifyProgress( i * 1f / querySize);
		}
	}


	/**
	 * 根据 用户选择的短信 构建排除的id列表
	 * @return
	 */
	private List<Integer> buildExcludeIds() {
		List<Sms> smsList = chooseResult.getSmsList();
		// Always returns a list, which is empty when the chooser has none.
		List<Integer> excludeIds = new ArrayList<Integer>();
		if(smsList == null){
			return excludeIds;
		}
		for(Sms sms: smsList){
			excludeIds.add(sms.getId());
		}
		return excludeIds;
	}

	private static final int LIMIT = 1000;

	/**
	 * 根据前面选择器的内容，直接发送给服务器，查询符合条件的短信
	 * @param limit
	 * @param offset
	 * @return
	 */
	private SmsRestoreResponse getResponseByChooser(int limit, int offset){
		// Sends the chooser's start time, end time and keyword together with the page limit and
		// offset.
		String jsonStr = SmsUtil.buildNearSmsListReq(chooseResult.getStartTime(),
				chooseResult.getEndTime(), chooseResult.getKeyword(), limit, offset);
		SmsRestoreNearRequest nearRequest=new SmsRestoreNearRequest(jsonStr);
		return singleNearRestore(nearRequest);
	}

	/**
	 * 在还原的时候调用，用于分批从云端下载短信（按照用户选择的条件，查询云端短信）
	 * @return 失败时返回null
	 */
    protected SmsRestoreResponse singleNearRestore(SmsRestoreNearRequest nearRequest){

		// Any exception or non-zero result is logged or dropped, result set to -2 and null is
		// returned, so callers must handle null.
		try{
			SmsRestoreResponse resotreResponse = doNearSmsRestore(nearRequest);
			// On success result is taken from the response as 0; on any failure it ends as -2.
			result = resotreResponse.getResult();
			if (result == 0) {
				return resotreResponse;
			}
		}catch(Exception e){
			Log.e("SmsTaskAdapter","singleRestore error ",e);
		}

		result = -2;
		return null;
    }



	private SmsRestoreResponse doNearSmsRestore(SmsRestoreNearRequest nearRequest) throws IOException {
		// Any IOException here is caught by singleNearRestore.
		String restoreUrl = "pcs/v3/nearsmslist?gzip=true";
		URIRoller roller = SmsUtil.getSmsURIRoller(mContext, restoreUrl);
		String respStr = postForText(roller, nearRequest.toBytes(), true);
		return new SmsRestoreResponse(respStr);
	}


	private int getQuerySize(int total, int limit) {
		// Rounds up: 2500 / 1000 = 2.5 becomes 3, while 2000 gives exactly 2.
		double count = total * 1.0 / limit;
		return (int) Math.ceil(count);
	}

	/**
	 * 将符合查询条件的本地短信的锁定状态缓存到内存中
	 */
	private void doRestoreCache() {
		Long startTime = chooseResult.getStartTime();
		Long endTime = chooseResult.getEndTime();
		String keyword = chooseResult.getKeyword();
		// Uses the same time and keyword values that getResponseByChooser sends to the cloud.
		String where = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
		String[] whereArgs = getWhereArgs();

		SmsVisitor visitor = new SmsVisitor() {
			@Override
			public boolean onVisit(Sms sms, int cur, int total, int offset) {
				/**
				 * 缓存 短信内容 与 短信的锁屏字段，保存到locks 到map
				 */
				String smsKey = SmsUtil.buildAdlerCrcKey(SmsUtil.getSmsUid(sms));
				// A later message with the same key overwrites the earlier lock value.
				cacheSmsKey2Locks.put(smsKey, sms.getLocked());
				return !isCancelled();
			}
		};

		dao.traverseSms(visitor, where, whereArgs, null, -1, 0);
	}

}
