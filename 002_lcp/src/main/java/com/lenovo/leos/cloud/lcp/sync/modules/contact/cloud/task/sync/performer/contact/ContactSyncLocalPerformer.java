package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.util.ArrayList;
import java.util.List;

/**
 * "Local wins": the cloud is made equal to the phone and the phone is left as it is. Besides the
 * device's changes, contacts changed on the server are uploaded again from the phone, contacts
 * deleted there are added again, and contacts added there are deleted there.
 */
public class ContactSyncLocalPerformer extends ContactSyncPerformer {

	public ContactSyncLocalPerformer(Context context, StepProgressListener stepProgressListener,
			ContactChecksumPerformer checksumPerformer) {
		super(context, stepProgressListener, checksumPerformer);
	}

	@Override
	protected void doRestore() {
	}

	@Override
	protected int getBackupCount() {
		// Server-side adds, changes and deletions are undone by uploads, so they count as backup
		// work. For example, 4 phone changes plus 1 server add, 2 server diffs and 1 server delete
		// give 8.
		return super.getBackupCount() + contactChecksumResponse.getContactSAdd().size()
				+ contactChecksumResponse.getContactSDiff().size() + contactChecksumResponse.getContactSDel().size();
	}

	@Override
	protected int getRestoreCount() {
		return 0;
	}

	@Override
	protected void buildCDeleteContactsX(ContactBackupRequest requestBody, List<Long> sids) {
		List<Long> all = new ArrayList<Long>(sids);
		// Contacts added on the server are deleted there, since the phone has no copy.
		all.addAll(contactChecksumResponse.getContactSAdd());
		super.buildCDeleteContactsX(requestBody, all);
	}

	@Override
	protected void buildCDiffContactsX(ContactBackupRequest requestBody, List<Long> sids) throws UserCancelException {
		List<Long> all = new ArrayList<Long>(sids);
		// Contacts changed on the server are uploaded again from the phone's data.
		all.addAll(contactChecksumResponse.getContactSDiff());
		super.buildCDiffContactsX(requestBody, all);
	}

	@Override
	protected void buildCAddContactsX(ContactBackupRequest request, List<Integer> addCids) throws UserCancelException {
		List<Integer> all = new ArrayList<Integer>(addCids);
		// Contacts deleted on the server are added again only when the phone still maps the sid to
		// a cid. A cid of 0 or less is skipped.
		for (Long sid : contactChecksumResponse.getContactSDel()) {
			int cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid), getUserName(mContext));
			if (cid > 0) {
				all.add(cid);
			}
		}
		super.buildCAddContactsX(request, all);
	}
}
