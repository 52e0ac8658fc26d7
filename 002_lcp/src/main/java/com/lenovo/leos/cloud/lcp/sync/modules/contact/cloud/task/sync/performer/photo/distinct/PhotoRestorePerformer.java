/*
 * Restores photos through PhotoSyncCloudPerformerForDistinctNfs unchanged. Unlike
 * PhotoBackupPerformer, it takes no contact checksum answer, only the photo cache and the photo
 * checksum answer, which it passes straight to the superclass.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;

/**
 * Restore of photos, cloud to phone, as in "cloud wins".
 */
public class PhotoRestorePerformer extends PhotoSyncCloudPerformerForDistinctNfs {

	public PhotoRestorePerformer(Context context, StepProgressListener stepListener, PhotoSyncCache photoCidLengthCache,
			PhotoChecksumResponse portraitChecksumResponse) {
		super(context, stepListener, photoCidLengthCache, portraitChecksumResponse);
	}
}
