/*
 * Shared JSON key names for the bookmark sync and checksum messages, used by both request builders
 * and response parsers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface BookmarkProtocol extends Protocol {
	String KEY_DEVICE_ID = "device_id";

	String KEY_SID = "sid";
	String KEY_DATA = "data";
	String KEY_CHECKSUM = "checksum";

	String KEY_RESULT = "result";
	String KEY_ERROR = "error";

	String KEY_BACKED = "backed";
	// -- 书签字段
	String KEY_TITLE = "title";
	/**
	 * Fields of one serialised bookmark, written by BookmarkSyncRequest and read back by
	 * BookmarkSyncResponse.
	 */
	String KEY_URL = "url";
	String KEY_VISITS = "visits";
	String KEY_DATE = "date";
	String KEY_FAVICON = "favicon";
	String KEY_EXTEND = "extend";

	String KEY_DELETE = "delete";
	String KEY_REVERT = "revert";
	String KEY_VERSION = "version";

	/**
	 * Paired c_ and s_ keys name the arrays that BookmarkChecksumResponse tests and traverses.
	 */
	String KEY_C_ADD = "c_add";
	String KEY_S_ADD = "s_add";

	String KEY_S_DEL = "s_del";
	String KEY_C_DEL = "c_del";

	String KEY_S_DIFF = "s_diff";
	String KEY_C_DIFF = "c_diff";

}
