package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.List;

/**
 * <br>
 * 功能简述:短信Dao类
 */
public interface SmsDaoV2 {

	public static final Uri SMS_URI = Uri.parse("content://sms");

	public static final String DEFAULT_SORT_ORDER = " date DESC,body ";
	
	/**
	 * Puts locked messages first, then newest, with body as the final tie-breaker.
	 */
	public static final String DEFAULT_SORT_ORDER_LOCKED = " locked desc,date DESC,body ";

	/** 所有短信 **/
	int MESSAGE_TYPE_ALL = 0;

	/** 收件箱 **/
	int MESSAGE_TYPE_INBOX = 1;

	/** 已发送 **/
	int MESSAGE_TYPE_SENT = 2;

	/** 草稿 **/
	int MESSAGE_TYPE_DRAFT = 3;

	/** 发件箱 **/
	int MESSAGE_TYPE_OUTBOX = 4;

	/** 失败 **/
	int MESSAGE_TYPE_FAILED = 5;

	/** 待发送 **/
	int MESSAGE_TYPE_QUEUED = 6;

	/**
	 * restCount and offset select one page of rows; in SmsDaoV2Impl the result tells whether that
	 * whole page was visited.
	 */
	boolean traverseSms(SmsVisitor visitor, String where, String[] params,
			String orderBy, int restCount, int offset);

	int getSmsSize(String where, String[] params);

	List<SmsConversation> queryConversation(int limit, int offset);
	
	void buildDeleteSms2Opertions(List<ContentProviderOperation> ops, int smsId);
	
	int asycDeleteSms(List<Integer> delSmsList); 

	void buildInsertSms2Opertions(List<ContentProviderOperation> ops, Sms sms);

	void buildUpdateSms2Opertions(List<ContentProviderOperation> ops, Sms sms);
	
	int queryThreadIdByPhoneNumber(String phoneNumber);
}
