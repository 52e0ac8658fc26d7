/*
 * Implements SmsDaoV2 over the system SMS provider through a ContentResolver. Reads go through
 * SMS_FIELDS and DEF_WHERE, so every count or traversal ignores drafts and rows lacking a thread
 * or address. Each row is turned into an Sms by column position. The build methods only append
 * ContentProviderOperations to the caller's list, while asycDeleteSms deletes immediately, and
 * query failures are logged and turned into sentinel results (-1, 0, false or a partial list)
 * instead of exceptions.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * <br>
 * 功能简述:短信Dao类v2
 * 
 * 
 */
public class SmsDaoV2Impl implements SmsDaoV2 {

	/**
	 * Column order is fixed: cursorToSms reads by index 0 to 10, so adding or reordering names
	 * here must be mirrored there.
	 */
	private static final String[] SMS_FIELDS = new String[] {
		"_id", "thread_id", "address", "date", "read", "status", "type",
		"subject", "body", "service_center", "locked"
	};

	public static final String DEF_WHERE;

	private static final String TAG = "SmsDaoV2Impl";

	static {
		// The draft filter qualifies the column as sms.type.
		StringBuilder whereTemp = new StringBuilder();
		whereTemp.append(" thread_id is not null and address is not null and ");
		whereTemp.append(" ( sms.type != " + (MESSAGE_TYPE_DRAFT) + " ) ");
		DEF_WHERE = whereTemp.toString();
	}

	public SmsDaoV2Impl(Context context) {
		this.contentResolver = context.getContentResolver();
	}

	private ContentResolver contentResolver;

	@Override
	public int getSmsSize(String where, String[] params) {
		String queryWhere = buildQueryWhere(where);
		Cursor contactCursor = null;
		try {
			contactCursor = contentResolver.query(SMS_URI, SMS_FIELDS, queryWhere, params,
					null);
			// -1 signals a missing cursor or a failed query, distinct from an empty result of 0.
			if (contactCursor == null) {
				return -1;
			}
			return contactCursor.getCount();
		} catch (Exception e) {
			LogUtil.e(e);
			return -1;
		} finally {
			DBUtil.close(contactCursor);
		}
	}

	private String buildQueryWhere(String where) {
		// For example, where "read = 0" gives DEF_WHERE + " and read = 0"; a null or empty where
		// leaves DEF_WHERE alone.
		String queryWhere = DEF_WHERE;
		if (!TextUtils.isEmpty(where)) {
			queryWhere = DEF_WHERE + " and " + where;
		}
		return queryWhere;
	}

	@Override
	public boolean traverseSms(SmsVisitor visitor, String where, String[] params,
			String orderBy, int restCount, int offset) {

		// The page is expressed by appending LIMIT and OFFSET to the sort clause, so " date
		// DESC,body " with 100 and 200 becomes " date DESC,body  LIMIT 100 OFFSET 200"; orderBy
		// must therefore be a real sort expression.
		orderBy += " LIMIT " + restCount + " OFFSET " + offset;
		String queryWhere = buildQueryWhere(where);

		Cursor dataCursor = null;
		try {
			dataCursor = contentResolver.query(SMS_URI, SMS_FIELDS, queryWhere, params,
					orderBy);
			if (dataCursor == null) {
				return false;
			}
			// total is the size of this page only, and cur counts from 0 within it; the visitor
			// also receives the page offset.
			int total = dataCursor.getCount();
			if (total == 0) {
				return false;
			}
			int cur = 0;
			while (dataCursor.moveToNext()) {
				Sms sms = cursorToSms(dataCursor);
				boolean goon = visitor.onVisit(sms, cur++, total, offset);
				// A false answer from the visitor stops early; the method returns true only when
				// every row of a non-empty page was visited.
				if (!goon) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		} finally {
			DBUtil.close(dataCursor);
		}
	}

	private Sms cursorToSms(Cursor smsCursor) {
		Sms sms = new Sms();
		sms.setId(smsCursor.getInt(0));
		sms.setThreadId(smsCursor.getInt(1));
		sms.setAddress(smsCursor.getString(2));
		sms.setDate(smsCursor.getLong(3));
		sms.setRead(smsCursor.getInt(4));
		sms.setStatus(smsCursor.getInt(5));
		sms.setType(smsCursor.getInt(6));
		sms.setSubject(smsCursor.getString(7));
		sms.setBody(smsCursor.getString(8));
		sms.setServiceCenter(smsCursor.getString(9));
		sms.setLocked(smsCursor.getInt(10));
		return sms;
	}

	@Override
	public List<SmsConversation> queryConversation(int limit, int offset) {
		List<SmsConversation> allSms = new ArrayList<SmsConversation>();
		// The whole grouped query is passed as the single projection item, and the trailing "--"
		// makes SQLite treat any text placed after it as a comment. Result columns are count,
		// address, body and thread id, in that order.
		String where = "count(1) AS smsCount,a.address , a.body, b._id  from sms AS a,threads AS b where a.thread_id=b._id and a.address is not null and (a.type !=3) "
				+ " GROUP BY b._id ORDER BY  a.date desc LIMIT " + limit + " OFFSET "
				+ offset + " --";
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(SMS_URI, new String[] { where }, null, null,
					null);
			while (cursor.moveToNext()) {
				SmsConversation s = new SmsConversation();
				s.setCount(cursor.getInt(0));
				s.setAddress(cursor.getString(1));
				s.setContent(cursor.getString(2));
				s.setThreadId(cursor.getInt(3));
				allSms.add(s);
			}
		} catch (Exception e) {
			// Errors are logged and the rows gathered so far are returned.
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
		}
		return allSms;
	}

	@Override
	public void buildDeleteSms2Opertions(List<ContentProviderOperation> ops, int smsId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(SMS_URI).withSelection("_id=?",
						new String[] { String.valueOf(smsId) });
		ops.add(builder.build());
	}
	
	@Override
	public int asycDeleteSms(List<Integer> delSmsList) {
		// Builds a comma-separated id list, so [3, 7, 9] becomes "_id in (3, 7, 9)", and deletes
		// in a single call that returns the provider's count.
		StringBuffer idSb = new StringBuffer();
		int count = delSmsList.size();
		for (int i = 0; i < count; i++) {
			Integer smsId = delSmsList.get(i);
			if (i > 0) {
				idSb.append(", ");
			}
			idSb.append(smsId);
		}

		int deleteCount = contentResolver.delete(SMS_URI, "_id in (" + idSb + ")", null);

		return deleteCount;
	}

	@Override
	public void buildInsertSms2Opertions(List<ContentProviderOperation> ops, Sms sms) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(SMS_URI);

		// thread_id, status and the local id are not written.
		builder.withValue("address", sms.getAddress());
		builder.withValue("date", sms.getDate());
		builder.withValue("type", sms.getType());
		builder.withValue("subject", sms.getSubject());
		builder.withValue("body", sms.getBody());
		builder.withValue("service_center", sms.getServiceCenter());
		builder.withValue("locked", sms.getLocked());
		builder.withValue("read", sms.getRead());

		ops.add(builder.build());
	}

	@Override
	public void buildUpdateSms2Opertions(List<ContentProviderOperation> ops, Sms sms) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(SMS_URI);

		// Rows are matched by type, body and date, so type 1, body "hi" and date 1000 select every
		// row with those three values; only locked is changed.
		StringBuffer updateWhere = new StringBuffer();

		updateWhere.append("type");
		updateWhere.append(" = ? ");

		updateWhere.append(" and ");
		updateWhere.append("body");
		updateWhere.append(" = ? ");

		updateWhere.append(" and ");
		updateWhere.append("date");
		updateWhere.append(" = ? ");

		builder.withSelection(updateWhere.toString(),
				new String[] { sms.getType() + "", sms.getBody(), sms.getDate() + "" });
		builder.withValue("locked", sms.getLocked());

		ops.add(builder.build());
	}

	@Override
	public int queryThreadIdByPhoneNumber(String phoneNumber) {
		// Substring match: the number is wrapped in % wildcards, and with no sort order the first
		// returned row supplies the thread id. 0 means no match or an error.
		String queryWhere = "address like ?";
		String[] queryArgs = new String[] { "%" + phoneNumber + "%" };
		Cursor contactCursor = null;
		try {
			contactCursor = contentResolver.query(SMS_URI, SMS_FIELDS, queryWhere, queryArgs,
					null);
			if (contactCursor == null) {
				return 0;
			}
			int total = contactCursor.getCount();
			if (total == 0) {
				return 0;
			}
			if (contactCursor.moveToNext()){
				Sms sms = cursorToSms(contactCursor);
				return sms.getThreadId();
			}
			return total;
		} catch (Exception e) {
			LogUtil.e(e);
			return 0;
		} finally {
			DBUtil.close(contactCursor);
		}
	}
}
