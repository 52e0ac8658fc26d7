package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PhoneRawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

public final class BizFactory {
	private BizFactory() {
	}

	/**
	 * All contacts when SIM contacts are backed up too (as GroupDaoImpl decides for groups),
	 * otherwise only the phone's own contacts.
	 */
	public static RawContactDao newRawContactDao(Context context) {
		// The option is read on every call, so a DAO made before the option changes keeps the kind
		// chosen when it was made.
		if (LCPOptions.I().backupSimCardContact()) {
			return new RawContactDaoImpl(context);
		}
		return new PhoneRawContactDaoImpl(context);
	}
}
