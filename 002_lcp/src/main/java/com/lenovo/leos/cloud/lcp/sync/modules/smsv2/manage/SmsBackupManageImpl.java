/*
 * Answers SMS queries from the phone's own message store through SmsDaoV2. Both message queries
 * build a where clause from the time range and keyword with SmsUtil and pair it with the LIKE
 * arguments from getWhereArgs. querySms collects rows through a visitor, querySmsSize asks the DAO
 * for a count, and conversation paging goes straight to the DAO.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

public class SmsBackupManageImpl implements SmsManage{

	private SmsDaoV2 smsDao;

	public SmsBackupManageImpl(Context context){
		this.smsDao = new SmsDaoV2Impl(context);
	}

	/**
	 * Returns null for a null or empty keyword, so no arguments are bound. Otherwise it escapes
	 * with "/" and wraps the keyword in %. Example: "5%_a/b" becomes "5%_a//b", then "5/%_a//b",
	 * then "5/%/_a//b", giving {"%5/%/_a//b%", "/"}. The second argument carries the escape
	 * character itself.
	 */
	private String[] getWhereArgs(String holeKeyWord){
		String[] whereArgs = null;
		if (!TextUtils.isEmpty(holeKeyWord)) {
			// 将 % _ / 字符带上 escape char; "/" first, so that the escapes added below stay single
			holeKeyWord = holeKeyWord.replace("/", "//");
			if (holeKeyWord.indexOf("%")>-1){
				holeKeyWord = holeKeyWord.replaceAll("%", "/%");
			}
			if (holeKeyWord.indexOf("_") > -1){
				holeKeyWord = holeKeyWord.replaceAll("_", "/_");
			}
			whereArgs = new String[] { "%" + holeKeyWord + "%" , "/"};
		}
		return whereArgs;
	}
	
	
	@Override
	public List<Sms> querySms(Long startTime, Long endTime, String holeKeyWord,int limit,int offset) {
		String whereSql = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime,holeKeyWord);
		String[] whereArgs = getWhereArgs(holeKeyWord);
		final List<Sms> resultList = new ArrayList<Sms>();
		// Null rows are skipped, and returning true lets the traversal run to the DAO's limit.
		SmsVisitor visitor = new SmsVisitor(){
			@Override
			public boolean onVisit(Sms sms,int cur, int total, int offset) {
				if (sms != null){
					resultList.add(sms);
				}
				return true;
			}
		};
	    String order = " date DESC,body ";
        // Locked messages come first only when there are no time bounds and the keyword is exactly
        // "". A null keyword keeps the plain date order.
        if(startTime == null && endTime == null && holeKeyWord != null && "".equals(holeKeyWord)){
            order = " locked desc,date DESC,body " ;
        }
		smsDao.traverseSms(visitor, whereSql, whereArgs, order, limit, offset);
		return resultList;
	}


	@Override
	public int querySmsSize(Long startTime, Long endTime, String holeKeyWord) {
		String whereSql = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime,holeKeyWord);
		String[] whereArgs = getWhereArgs(holeKeyWord);
		return smsDao.getSmsSize(whereSql, whereArgs);
	}


	@Override
	public List<SmsConversation> queryConversation(int limit, int offset) {
		return smsDao.queryConversation(limit, offset);
	}
	

}
