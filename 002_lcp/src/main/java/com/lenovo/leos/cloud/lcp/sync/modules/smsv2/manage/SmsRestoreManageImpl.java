/*
 * Answers the same SMS queries from the cloud over HTTP instead of the local store. Message
 * queries build a request with SmsUtil.buildNearSmsListReq, POST it to the nearsmslist endpoint
 * through the shared HttpRequestMachine, and parse the reply text into SmsRestoreResponse.
 * Conversations come from a GET on the phonelist endpoint. Network failures reach callers as
 * IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestorePhoneListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.List;

public class SmsRestoreManageImpl implements SmsManage{

	private Context context;
	
	private HttpRequestMachine httpMachine;
	
	public SmsRestoreManageImpl(Context context,HttpRequestMachine httpMachine){
		this.context = context;
		this.httpMachine = httpMachine;
	}
	
	@Override
	public List<Sms> querySms(Long startTime, Long endTime, String keyword,int limit,int offset)
			throws IOException {
		String req = SmsUtil.buildNearSmsListReq(startTime, endTime, keyword, limit, offset);
		SmsRestoreResponse restoreResponse = getSmsRestoreResp(req);
		return restoreResponse.getAllSms();
		
	}
	
	/**
	 * Shared by querySms and querySmsSize, so both hit the same endpoint and differ only in the
	 * request body and in which part of the response they read.
	 */
	private SmsRestoreResponse getSmsRestoreResp(String req) throws IOException{
		URIRoller roller = SmsUtil.getSmsURIRoller(context, "pcs/v3/nearsmslist");
		String respStr = httpMachine.postForText(roller, SmsUtil.getBytes(req));
		return new SmsRestoreResponse(respStr);
	}
	
	@Override
	public int querySmsSize(Long startTime, Long endTime, String keyword)
			throws IOException {
		// Sends the list request with limit and offset 0 and reads only the total count from the
		// reply.
		String req = SmsUtil.buildNearSmsListReq(startTime, endTime, keyword, 0, 0);
		SmsRestoreResponse restoreResponse = getSmsRestoreResp(req);
		return restoreResponse.getAllCount();
	}

	/**
	 * limit and offset are not sent, so the whole phone list is fetched and parsed on each call.
	 */
	@Override
	public List<SmsConversation> queryConversation(int limit, int offset)
			throws IOException {
		URIRoller roller = SmsUtil.getSmsURIRoller(context, "pcs/v3/phonelist");
		String respStr = httpMachine.getForText(roller);
		SmsRestorePhoneListResponse phoneListResponse = new SmsRestorePhoneListResponse(respStr);
		return phoneListResponse.getAllSms();
	}

}
