/*
 * Walks the cursor row by row, collecting Data rows while their raw_contact_id stays the same. It
 * flushes the collected contact to the visitor when the id changes and once more at the end of the
 * bucket. The contact's starred flag and account type come from its first row, and its sid comes
 * from PrivateContactData. Stopping is kept in a field, so a later bucket on the same traverser
 * returns its told unchanged.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the rows of each raw contact (they arrive ordered by raw_contact_id, and a contact never
 * spans buckets) and hands the contact with its rows to the visitor.
 */
public class PackageDataTraverser implements Traverser {
	private final Context context;
	private final String user;
	private final RawContactDao.ContactVisitor visitor;
	private final RawContactDaoImpl rows;
	private boolean stopped = false;

	public PackageDataTraverser(Context context, String user, RawContactDao.ContactVisitor visitor) {
		this.context = context;
		this.user = user;
		this.visitor = visitor;
		this.rows = new RawContactDaoImpl(context, user);
	}

	@Override
	public int traverseData(int total, int told, Cursor cursor) {
		List<Data> datas = new ArrayList<Data>();
		RawContact contact = null;
		while (!stopped && cursor.moveToNext()) {
			// Rows whose first column is null are skipped and not counted in told.
			if (cursor.isNull(0)) {
				continue;
			}
			Data data = rows.cursorToContactData(cursor);
			if (contact != null && contact.cid != data.rawContactId) {
				// The index passed is that of the previous contact's last row, which told has
				// already counted, hence told - 1.
				stopped = !visitor.onVisit(contact, datas, told - 1, total);
				datas = new ArrayList<Data>();
				contact = null;
			}
			if (contact == null) {
				contact = new RawContact();
				contact.cid = data.rawContactId;
				contact.starred = data.stared;
				contact.accountType = data.accountType;
				contact.sourceid = PrivateContactData.getContactSid(context, contact.cid, user);
			}
			datas.add(data);
			told++;
		}
		// Flushes the bucket's last contact, which no change of id closes.
		if (!stopped && contact != null) {
			stopped = !visitor.onVisit(contact, datas, told - 1, total);
		}
		return told;
	}
}
