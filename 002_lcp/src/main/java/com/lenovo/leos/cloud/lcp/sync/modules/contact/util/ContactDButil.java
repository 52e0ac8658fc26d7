package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import java.util.ArrayList;
import java.util.List;

public final class ContactDButil {
	private static final String KEY_LAST_SERVER_VERSION = "CONTACT_LAST_SERVER_VERSION";

	private ContactDButil() {
	}

	/** The server's contact version after the last backup, restore or sync; -1 when none. */
	public static long readLastServerVersion(Context context) {
		return SettingTools.readLong(context, KEY_LAST_SERVER_VERSION, -1L);
	}

	public static void writeLastServerVersion(Context context, long version) {
		SettingTools.saveLong(context, KEY_LAST_SERVER_VERSION, version);
	}

	/**
	 * Applies the operations as one batch, so results line up with the list, and clears the list
	 * (callers reuse it); null for an empty list.
	 */
	public static ContentProviderResult[] commitOperations(Context context, List<ContentProviderOperation> ops)
			throws BusinessException {
		if (ops == null || ops.isEmpty()) {
			// When there is nothing to apply, callers get null rather than an empty array.
			return null;
		}
		try {
			// applyBatch gets a copy, so clearing ops in finally cannot change the batch. The list
			// is cleared on failure too, so a failed batch is dropped rather than retried.
			return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					new ArrayList<ContentProviderOperation>(ops));
		} catch (Exception e) {
			throw new BusinessException(e);
		} finally {
			ops.clear();
		}
	}
}
