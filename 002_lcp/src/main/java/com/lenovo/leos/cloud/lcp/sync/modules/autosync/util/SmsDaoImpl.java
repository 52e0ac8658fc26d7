/*
 * Builds read-only queries against the Android SMS content provider. Both getSmsCursor overloads
 * prepend a fixed filter that keeps only rows with a thread and an address whose type is 1 or the
 * bound MESSAGE_TYPE_SENT value, then AND in the caller's where clause; they differ only in
 * whether the column list is fixed or supplied. getAutobackupCheckCursor skips that filter and
 * queries every row.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.autosync.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SmsDaoImpl {

	private static final Uri SMS_URI = Uri.parse("content://sms");

	public static final Uri SMS_ALL = Uri.parse("content://sms");

	public static final Uri SMS_CONVERSATION = Uri.parse("content://sms/conversations");
	public static int MAX_OPS_IN_ONE_BATCH = 50;
	/**
	 * Default projection used by the four-argument getSmsCursor; the six-argument overload lets
	 * callers choose columns instead.
	 */
	private static final String[] SMS_FIELDS = { "_id", "thread_id", "address", "date", "read", "status","type", "subject", "body", "service_center", "locked" };
	/**
	 * Values of the provider's type column; only MESSAGE_TYPE_SENT is bound into the shown
	 * queries, while inbox is written literally as 1.
	 */
	public static final int MESSAGE_TYPE_ALL = 0;
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_DRAFT = 3;
	public static final int MESSAGE_TYPE_OUTBOX = 4;
	public static final int MESSAGE_TYPE_FAILED = 5;
	public static final int MESSAGE_TYPE_QUEUED = 6;

	/**
	 * The fixed filter's single placeholder always takes slot 0 of the arguments, so the caller's
	 * where placeholders bind from slot 1. Example: where "date > ?" with params {"100"} gives
	 * "... (sms.type=1 or sms.type=?) and date > ?" with args {"2","100"}.
	 */
	public Cursor getSmsCursor(Context context, String where, String[] params,String sortOde) {
		ContentResolver contentResolver = context.getContentResolver();
		StringBuilder whereTemp = new StringBuilder(" thread_id is not null and address is not null and (sms.type=1 or sms.type=?)");
		String[] paramsTemp = null;
		// With no caller params the array holds only the sent-type value; a caller where clause
		// containing placeholders would then have too few arguments.
		if (params == null) {
			paramsTemp = new String[] { MESSAGE_TYPE_SENT + "" };
		} else {
			paramsTemp = new String[params.length + 1];
		}

		if (where != null) {
			whereTemp.append(" and ");
			whereTemp.append(where);
		}
		if (params != null) {
			paramsTemp[0] = MESSAGE_TYPE_SENT + "";
			System.arraycopy(params, 0, paramsTemp, 1, params.length);
		}
		return contentResolver.query(SMS_URI, SMS_FIELDS, whereTemp.toString(),
				paramsTemp, sortOde);
	}
    
	
	/**
	 * No selection, arguments or sort order, so the cursor spans all rows of the provider with the
	 * given columns.
	 */
	public Cursor getAutobackupCheckCursor(Context context, String[] selections) {
		return context.getContentResolver().query(Uri.parse("content://sms"), selections, null, null, null);
	}
   
	public Cursor getSmsCursor(Context context, String[] selections, String where, String[] params, String sortOde) {
		ContentResolver contentResolver = context.getContentResolver();
		StringBuilder whereTemp = new StringBuilder(" thread_id is not null and address is not null  and (sms.type=1 or sms.type=?)");
		String[] paramsTemp = null;
		if (params == null) {
			paramsTemp = new String[] { MESSAGE_TYPE_SENT + "" };
		} else {
			paramsTemp = new String[params.length + 1];
		}

		if (where != null) {
			whereTemp.append(" and ");
			whereTemp.append(where);
		}
		if (params != null) {
			paramsTemp[0] = MESSAGE_TYPE_SENT + "";
			System.arraycopy(params, 0, paramsTemp, 1, params.length);
		}
		return contentResolver.query(SMS_URI, selections, whereTemp.toString(),
				paramsTemp, sortOde);
	}
}
