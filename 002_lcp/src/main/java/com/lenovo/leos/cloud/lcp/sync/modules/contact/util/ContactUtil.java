package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONObject;

public final class ContactUtil {
	private ContactUtil() {
	}

	/** The raw contact a field belongs to: its cid, sid and starred state. */
	public static RawContact buildRawContact(Field f) {
		RawContact rc = new RawContact();
		rc.cid = f.cid;
		rc.sourceid = f.sid;
		rc.starred = f.stared;
		return rc;
	}

	/** A URL on the contact server for the user, with "?gzip=true" appended as ContactTask does. */
	public static BizURIRoller getURIRoller(Context context, String bizUrl) {
		// The query is fixed here, so bizUrl must carry no query of its own, or the URL gets a
		// second '?'.
		return new BizURIRoller(LDSUtil.getContactServer(context), bizUrl + "?gzip=true",
				LcpConfigHub.init(context).getLenovoId(), "contact.cloud.lps.lenovo.com");
	}

	/** The display name of a NAME field's value: its display name, else the name parts joined. */
	public static String parseContactDisplayName(JSONObject nameValue) {
		// Only a null value gives null; otherwise the result is never null.
		if (nameValue == null) {
			return null;
		}
		String displayName = nameValue.optString("dn", "");
		if (displayName.length() > 0) {
			return displayName;
		}
		StringBuilder sb = new StringBuilder();
		// Empty parts are skipped and the rest are joined by single spaces. For example, gn "Ann"
		// with fn "Lee" gives "Ann Lee". With no parts the result is "".
		for (String key : new String[] { "pre", "gn", "mn", "fn", "suf" }) {
			String part = nameValue.optString(key, "");
			if (part.length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(part);
			}
		}
		return sb.toString();
	}

	/** The server's contact version (v4/version.action), -1 when it can't be had. */
	public static Long getServerVersion(Context context) {
		try {
			BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(context), "v4/version.action",
					LcpConfigHub.init(context).getLenovoId(), "contact.cloud.lps.lenovo.com");
			// A reply without "version" also gives -1, the same as a network or parse failure.
			return new JSONObject(new HttpRequestMachine().getForText(roller)).optLong("version", -1L);
		} catch (Exception e) {
			LogUtil.w(e);
			return -1L;
		}
	}
}
