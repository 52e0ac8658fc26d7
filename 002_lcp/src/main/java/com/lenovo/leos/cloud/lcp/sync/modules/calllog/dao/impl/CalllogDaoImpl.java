/*
 * Reads and writes the system call log through the ContentResolver. Both traversals first load the
 * matching rows into a list of Calllog through query, which reads columns by their position in
 * PROJECTION. They then hand each row to the visitor with its index and the total. values maps a
 * Calllog back to columns for insert and update; it leaves out the id, which goes into the row URI
 * instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

/**
 * CalllogDao on the system call log provider (CallLog.Calls).
 */
public class CalllogDaoImpl implements CalllogDao {
	/**
	 * query reads each column by its index here, so adding or moving a column means changing the
	 * indexes in query as well.
	 */
	private static final String[] PROJECTION = {Calls._ID, Calls.NUMBER, Calls.TYPE, Calls.DATE,
			Calls.DURATION, Calls.NEW, Calls.IS_READ, Calls.CACHED_NAME, Calls.CACHED_NUMBER_LABEL,
			Calls.CACHED_NUMBER_TYPE};

	@Override
	public String getCalllogCount(Context ctx, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(Calls.CONTENT_URI, new String[] {Calls._ID},
					selection, selectionArgs, null);
			// The count comes back as text: for example, three matching rows give "3". A null
			// cursor or a thrown exception gives an empty string.
			return cursor == null ? "" : String.valueOf(cursor.getCount());
		} catch (Exception e) {
			LogUtil.e(e);
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void traverseAllCalllog(Context ctx, Visitor visitor, String sortOrder) {
		try {
			// Failures are only logged here, while traverseCalllog lets the same exceptions reach
			// its caller.
			visit(query(ctx, null, null, sortOrder), visitor);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void traverseCalllog(Context ctx, Visitor visitor, String selection, String[] selectionArgs) {
		// Sorted by DATE with no direction given, so in SQL's default ascending order.
		visit(query(ctx, selection, selectionArgs, Calls.DATE), visitor);
	}

	/**
	 * The rows are read before they are visited, so a visitor may delete rows as it goes.
	 */
	private void visit(List<Calllog> calllogs, Visitor visitor) {
		int total = calllogs.size();
		for (int i = 0; i < total; i++) {
			// A false return ends the loop at once, and the later rows are not visited.
			if (!visitor.onVisit(calllogs.get(i), i, total)) {
				break;
			}
		}
	}

	private List<Calllog> query(Context ctx, String selection, String[] selectionArgs, String sortOrder) {
		List<Calllog> calllogs = new ArrayList<Calllog>();
		Cursor cursor = ctx.getContentResolver().query(Calls.CONTENT_URI, PROJECTION, selection,
				selectionArgs, sortOrder);
		// With no cursor, the list is empty and the visitor never runs.
		if (cursor == null) {
			return calllogs;
		}
		try {
			while (cursor.moveToNext()) {
				Calllog calllog = new Calllog();
				calllog.id = cursor.getInt(0);
				calllog.number = cursor.getString(1);
				calllog.type = cursor.getInt(2);
				calllog.date = cursor.getLong(3);
				calllog.duration = cursor.getLong(4);
				calllog.isNew = cursor.getInt(5);
				calllog.isRead = cursor.getInt(6);
				calllog.cachedName = cursor.getString(7);
				calllog.cachedNumberLabel = cursor.getString(8);
				calllog.cachedNumberType = cursor.getInt(9);
				calllogs.add(calllog);
			}
		} finally {
			cursor.close();
		}
		return calllogs;
	}

	@Override
	public void delCalllog(Context ctx, int id) {
		ctx.getContentResolver().delete(ContentUris.withAppendedId(Calls.CONTENT_URI, id), null, null);
	}

	@Override
	public String createCalllog(Context ctx, Calllog calllog) {
		Uri uri = ctx.getContentResolver().insert(Calls.CONTENT_URI, values(calllog));
		// The new row's id as text, taken from the last URI segment, or null when the insert
		// returns no URI.
		return uri == null ? null : uri.getLastPathSegment();
	}

	@Override
	public int updateCalllog(Context ctx, Calllog calllog) {
		// Returns how many rows changed, which is 0 when no row has calllog.id.
		return ctx.getContentResolver().update(ContentUris.withAppendedId(Calls.CONTENT_URI, calllog.id),
				values(calllog), null, null);
	}

	private ContentValues values(Calllog calllog) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, calllog.number);
		values.put(Calls.TYPE, calllog.type);
		values.put(Calls.DATE, calllog.date);
		values.put(Calls.DURATION, calllog.duration);
		values.put(Calls.NEW, calllog.isNew);
		values.put(Calls.IS_READ, calllog.isRead);
		values.put(Calls.CACHED_NAME, calllog.cachedName);
		values.put(Calls.CACHED_NUMBER_LABEL, calllog.cachedNumberLabel);
		values.put(Calls.CACHED_NUMBER_TYPE, calllog.cachedNumberType);
		return values;
	}
}
