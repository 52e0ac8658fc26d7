package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;

/**
 * The photo download of the two-way sync (v5), in the same form as the v4 restore.
 */
public class PhotoStreamDownloaderV2 extends PhotoStreamDownloaderForNfs {

	public PhotoStreamDownloaderV2(Context context) {
		// Only the URL differs from the v4 restore. Request and answer are handled alike.
		super(context, "v5/stream/photorevert.action");
	}
}
