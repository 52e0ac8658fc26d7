package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;

/**
 * Backup, phone to cloud: the cloud is made equal to the phone, as in "local wins".
 */
public class ContactBackupPerformer extends ContactSyncLocalPerformer {

	/**
	 * Overrides nothing of ContactSyncLocalPerformer, so a backup runs the local-wins steps.
	 */
	public ContactBackupPerformer(Context context, StepProgressListener stepProgressListener,
			ContactChecksumPerformer checksumPerformer) {
		super(context, stepProgressListener, checksumPerformer);
	}
}
