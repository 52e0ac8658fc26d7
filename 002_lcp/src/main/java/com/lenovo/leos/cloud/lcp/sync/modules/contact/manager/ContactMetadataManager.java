package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

/**
 * The device's contact changes since the last sync, from the raw contact versions and sids kept
 * in PrivateContactData.
 */
public interface ContactMetadataManager {

	LocalChange getLastestLocalChange(Context context, Task task);

	LocalChange queryLocalChangeByVersion(Context context, Task task);

	/**
	 * Drops the change kept from the last query.
	 */
	void resetLastestLocalChange();
}
