/*
 * Turns each row whose first column is not null into a Data and passes it straight to the visitor
 * with its running index. A false return stops this call and every later call on the same
 * traverser.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;

/**
 * Hands each Data row to the visitor on its own.
 */
public class SingleDataTraverser implements Traverser {
	private final Context context;
	private final String user;
	private final RawContactDao.DataVisitor visitor;
	private final RawContactDaoImpl rows;
	private boolean stopped = false;

	public SingleDataTraverser(Context context, String user, RawContactDao.DataVisitor visitor) {
		this.context = context;
		this.user = user;
		this.visitor = visitor;
		this.rows = new RawContactDaoImpl(context, user);
	}

	@Override
	public int traverseData(int total, int told, Cursor cursor) {
		while (!stopped && cursor.moveToNext()) {
			if (cursor.isNull(0)) {
				continue;
			}
			// told++ passes the value from before the increment, so the bucket's first row gets
			// the number of rows handled before it.
			stopped = !visitor.onVisit(rows.cursorToContactData(cursor), told++, total);
		}
		return told;
	}
}
