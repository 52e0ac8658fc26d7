/*
 * Widens the base photo performer's backup with the server's changed and deleted photos and leaves
 * its restore empty. One hook adds these to the backup count and the other appends them to the sid
 * list that the base class passes in.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;

import java.util.List;

import org.json.JSONArray;

/**
 * "Local wins" for photos: nothing comes down; besides the phone's changed photos, those changed
 * or gone on the server are uploaded again from the phone.
 */
public class PhotoSyncLocalPerformerForDistinctNfs extends PhotoSyncPerformerForDistinctNfs {

	public PhotoSyncLocalPerformerForDistinctNfs(Context context, StepProgressListener stepListener,
			PhotoSyncCache photoCidLengthCache, PhotoChecksumResponse portraitChecksumResponse) {
		super(context, stepListener, photoCidLengthCache, portraitChecksumResponse);
	}

	@Override
	protected void computeBackupPortraitCount() {
		super.computeBackupPortraitCount();
		// The server's changed and deleted photos come on top of the base count, so progress also
		// covers the extra uploads added in buildSubBackupRequest.
		backupPortraitCount += portraitChecksumResponse.getPortraitSDiffList().size()
				+ portraitChecksumResponse.getPortraitSDel().size();
	}

	@Override
	protected void buildSubBackupRequest(List<String> cDiffSids) {
		JSONArray sDiff = portraitChecksumResponse.getPortraitSDiff();
		for (int i = 0; i < sDiff.length(); i++) {
			// Each server diff is an object; only its contact sid is taken, and it joins the same
			// list as the phone's own changed sids.
			cDiffSids.add(sDiff.optJSONObject(i).optString(ContactProtocol.KEY_C_SID));
		}
		// Photos deleted on the server are already listed as contact sids, so they are appended
		// unchanged and uploaded again from the phone.
		cDiffSids.addAll(portraitChecksumResponse.getPortraitSDel());
	}

	/**
	 * Left empty, so nothing is downloaded.
	 */
	@Override
	protected void doPortraitRestore() {
	}
}
