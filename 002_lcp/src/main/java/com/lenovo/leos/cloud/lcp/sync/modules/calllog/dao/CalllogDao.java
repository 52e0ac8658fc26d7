package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

/**
 * Access to the device's call log.
 */
public interface CalllogDao {
	interface Visitor {
		/**
		 * cur is 0-based and total is the row count; returning false stops the traversal.
		 */
		boolean onVisit(Calllog calllog, int cur, int total);
	}

	/**
	 * The count comes back as text; the shown implementation gives "" when it cannot count.
	 */
	String getCalllogCount(Context ctx, String selection, String[] selectionArgs);

	void traverseAllCalllog(Context ctx, Visitor visitor, String sortOrder);

	void traverseCalllog(Context ctx, Visitor visitor, String selection, String[] selectionArgs);

	/**
	 * id is the call log row _id.
	 */
	void delCalllog(Context ctx, int id);

	/**
	 * Returns the new row's id as text, or null when the insert gives no uri.
	 */
	String createCalllog(Context ctx, Calllog calllog);

	int updateCalllog(Context ctx, Calllog calllog);
}
