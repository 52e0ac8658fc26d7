package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * "Cloud wins": the phone is made equal to the cloud and nothing is uploaded. Besides the server's
 * changes, contacts added on the phone are deleted there, and contacts changed or deleted on the
 * phone are fetched again from the server.
 */
public class ContactSyncCloudPerformer extends ContactSyncPerformer {

	public ContactSyncCloudPerformer(Context context, StepProgressListener stepProgressListener,
			ContactChecksumPerformer checksumPerformer) {
		super(context, stepProgressListener, checksumPerformer);
	}

	/**
	 * Cloud wins uploads nothing.
	 */
	@Override
	protected void doBackup() {
	}

	@Override
	protected int getBackupCount() {
		return 0;
	}

	@Override
	protected int getRestoreCount() {
		// The phone's own changes are undone by restore steps, so they count as restore work. For
		// example, 3 server changes and 2 phone changes give 5.
		return super.getRestoreCount() + super.getBackupCount();
	}

	@Override
	protected void buildSDelete(List<Long> sids) throws BusinessException {
		super.buildSDelete(sids);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Contacts added only on the phone have no server copy, so they are deleted on the phone
		// after the server-side deletions.
		for (Integer cid : contactChecksumResponse.getContactCAdd()) {
			opRestoreDeleteCount++;
			ops.add(contactDao.newDeleteOpertion(cid));
			deletedCids.add(cid);
			// Commits in batches once the list passes CONTACT_DB_COMMIT_SIZE. What is left is
			// committed after the loop.
			if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
				digestDBBatchOperation(ops);
			}
		}
		digestDBBatchOperation(ops);
	}

	@Override
	protected void buildSDiffRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
		// A copy, so the caller's list is left unchanged. Sids changed or deleted on the phone are
		// fetched again to overwrite the phone's state.
		List<Long> all = new ArrayList<Long>(sids);
		all.addAll(contactChecksumResponse.getContactCDiff());
		all.addAll(contactChecksumResponse.getContactCDel());
		super.buildSDiffRequest(requestBody, all);
	}
}
