/*
 * A single shared instance whose methods are all synchronized, so at most one comparison runs at a
 * time. A comparison takes copies of the stored versions and of the cid to sid map, then walks
 * every raw contact once. Each visited cid is removed from the sid copy, and sids left over
 * afterwards are treated as contacts that no longer exist.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.Map;
import java.util.concurrent.CancellationException;

public class ContactMetadataManagerImpl implements ContactMetadataManager {
	private static final ContactMetadataManagerImpl instance = new ContactMetadataManagerImpl();

	private LocalChange lastestLocalChange;

	private ContactMetadataManagerImpl() {
	}

	public static ContactMetadataManagerImpl getInstance() {
		return instance;
	}

	@Override
	public synchronized LocalChange getLastestLocalChange(Context context, Task task) {
		return queryLocalChangeByVersion(context, task);
	}

	/**
	 * Compares the device's raw contacts with the versions and sids of the last sync: a visible
	 * contact without a sid is added, one whose version moved is changed, and a sid whose contact
	 * is gone or deleted is deleted.
	 */
	@Override
	public synchronized LocalChange queryLocalChangeByVersion(Context context, final Task task) {
		final String user = LSFUtil.getUserName(context);
		final Map<Integer, Integer> versions = PrivateContactData.getRawContactVersion(context, user);
		final Map<Integer, String> sids = PrivateContactData.getClonedContactData(context, user).keyMap();
		final LocalChange change = new LocalChange();
		RawContactDao dao = BizFactory.newRawContactDao(context);
		dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int index, int total) {
				// Cancellation is thrown because the visitor can only stop the walk, not say why.
				// It leaves the method without storing a result.
				if (task != null && task.isCancelled()) {
					throw new CancellationException();
				}
				// Removing the sid instead of only reading it leaves behind just the sids of
				// contacts the walk never saw, which the loop after the walk reports as deleted.
				String sid = sids.remove(contact.cid);
				if (contact.deleted != 0) {
					if (!TextUtils.isEmpty(sid)) {
						change.delList.add(Long.valueOf(sid));
					}
				} else if (TextUtils.isEmpty(sid)) {
					change.addList.add(contact.cid);
				} else if (!Integer.valueOf(contact.version).equals(versions.get(contact.cid))) {
					change.diffList.add(Long.valueOf(sid));
				}
				return true;
			}
		}, null, null);
		// For example, with sids {5:"105", 9:"109"} and a walk that sees only cid 5, "109" is left
		// over and goes to delList.
		for (String sid : sids.values()) {
			if (!TextUtils.isEmpty(sid)) {
				change.delList.add(Long.valueOf(sid));
			}
		}
		lastestLocalChange = change;
		return change;
	}

	@Override
	public synchronized void resetLastestLocalChange() {
		lastestLocalChange = null;
	}
}
