/*
 * Contract for paged SMS queries by time range and keyword, match counts and conversation listing.
 * The local-store and cloud implementations both follow it, and each method may throw IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.IOException;
import java.util.List;

/**
 * 用于查询短信，支持时间段查询，关键字查询
 */
public interface SmsManage{
	
	public List<Sms> querySms(Long startTime,Long endTime,String keyword,int limit,int offset) throws IOException;
	
	public int querySmsSize(Long startTime,Long endTime,String keyword)throws IOException;
	
	public List<SmsConversation> queryConversation(int limit,int offset) throws IOException;

}
