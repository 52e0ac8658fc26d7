package com.lenovo.leos.cloud.lcp.sync.modules.autosync.service;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.SmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

/**
 * Tells the automatic backup whether contacts or SMS changed since what its last successful round
 * saved.
 */
public class BackupRemindManager {
	private final Context context;

	public BackupRemindManager(Context context) {
		this.context = context;
	}

	/**
	 * True when contacts were added, changed or deleted on the device since the last sync, or the
	 * server's contact version is not the one saved after the last automatic sync
	 * (CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION).
	 */
	public boolean checkForContactAutoBackup() {
		LocalChange change = ContactMetadataManagerImpl.getInstance().getLastestLocalChange(context, null);
		// Any pending local change decides the answer, and the server version is then not read.
		if (!change.addList.isEmpty() || !change.diffList.isEmpty() || !change.delList.isEmpty()) {
			return true;
		}
		long saved = SettingTools.readLong(context, "CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION", -1L);
		// -1 means no automatic sync has saved a version yet, which always counts as a change.
		return saved == -1L || ContactUtil.getServerVersion(context) != saved;
	}

	/**
	 * True when the sum of the SMS dates is not the one saved after the last automatic backup
	 * (CHECK_SMS_SUMTIME); the new sum waits in TEMP_CHECK_SMS_SUMTIME until that backup succeeds.
	 */
	public boolean checkForSmsAutoBackup() {
		long sum = 0L;
		// A null cursor leaves the sum at 0.
		Cursor cursor = new SmsDaoImpl().getAutobackupCheckCursor(context, new String[] { "date" });
		try {
			while (cursor != null && cursor.moveToNext()) {
				sum += cursor.getLong(0);
			}
		} finally {
			DBUtil.close(cursor);
		}
		// Saved before the comparison, so it can be kept as CHECK_SMS_SUMTIME once the backup
		// succeeds.
		SettingTools.saveLong(context, "TEMP_CHECK_SMS_SUMTIME", sum);
		// With no SMS and nothing saved yet, both values are 0 and no backup is asked for.
		return sum != SettingTools.readLong(context, "CHECK_SMS_SUMTIME", 0L);
	}
}
