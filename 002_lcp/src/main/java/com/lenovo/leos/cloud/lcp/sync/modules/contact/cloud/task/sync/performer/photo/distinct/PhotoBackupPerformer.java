package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

/**
 * Backup of photos, phone to cloud, as in "local wins". It keeps the contact checksum answer, whose
 * contacts deleted on the server were added again by the contact backup.
 */
public class PhotoBackupPerformer extends PhotoSyncLocalPerformerForDistinctNfs {

	public PhotoBackupPerformer(Context context, StepProgressListener stepListener, PhotoSyncCache photoCidLengthCache,
			PhotoChecksumResponse portraitChecksumResponse, SyncChecksumResponse contactChecksumResponse) {
		super(context, stepListener, photoCidLengthCache, portraitChecksumResponse);
		// The superclass constructor takes no contact answer, so it is set here after super
		// returns.
		this.contactChecksumResponse = contactChecksumResponse;
	}
}
