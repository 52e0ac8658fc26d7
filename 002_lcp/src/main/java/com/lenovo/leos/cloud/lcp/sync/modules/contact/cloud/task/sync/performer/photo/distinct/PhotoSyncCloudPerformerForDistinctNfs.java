package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.util.HashSet;
import java.util.Set;

/**
 * "Cloud wins" for photos: nothing goes up; besides the server's changed photos, the server's photo
 * of each contact whose photo changed on the phone comes down again (a contact's own photo is named
 * by the contact's sid).
 */
public class PhotoSyncCloudPerformerForDistinctNfs extends PhotoSyncPerformerForDistinctNfs {

	public PhotoSyncCloudPerformerForDistinctNfs(Context context, StepProgressListener stepListener,
			PhotoSyncCache photoCidLengthCache, PhotoChecksumResponse portraitChecksumResponse) {
		super(context, stepListener, photoCidLengthCache, portraitChecksumResponse);
	}

	@Override
	protected void doPortraitBackup() {
	}

	@Override
	protected void computeRestorePortraitCount() {
		super.computeRestorePortraitCount();
		// Counts every client-diff entry, including those buildSubRestoreRequest skips because no
		// local cid is known for the sid.
		restorePortraitCount += portraitChecksumResponse.getPortraitCDiff().size();
	}

	@Override
	protected void buildSubRestoreRequest() {
		for (String csid : portraitChecksumResponse.getPortraitCDiff()) {
			// A cid of 0 means no local contact has this sid, so there is nowhere to write the
			// photo.
			if (PrivateContactData.getContactCid(mContext, csid, getUserName(mContext)) <= 0) {
				continue;
			}
			// Here the contact's own sid also names the photo, so each set maps a sid to itself.
			Set<String> csids = pSid2CSidsList.get(csid);
			if (csids == null) {
				csids = new HashSet<String>();
				pSid2CSidsList.put(csid, csids);
			}
			csids.add(csid);
		}
	}
}
