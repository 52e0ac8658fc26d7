package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;

/**
 * Restore, cloud to phone: the phone is made equal to the cloud, as in "cloud wins".
 */
public class ContactRestorePerformer extends ContactSyncCloudPerformer {

	/**
	 * Overrides nothing of ContactSyncCloudPerformer, so a restore runs the cloud-wins steps.
	 */
	public ContactRestorePerformer(Context context, StepProgressListener stepProgressListener,
			ContactChecksumPerformer checksumPerformer) {
		super(context, stepProgressListener, checksumPerformer);
	}
}
