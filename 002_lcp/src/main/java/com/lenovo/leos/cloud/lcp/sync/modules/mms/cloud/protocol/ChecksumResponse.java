package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import org.json.JSONArray;

/**
 * The MMS checksum reply, keyed as the SMS one, but its "s_add" and "diff" entries are single
 * messages {address, date, type, locked}.
 */
public class ChecksumResponse extends com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse {

	public ChecksumResponse(String bodyString) {
		super(bodyString);
	}

	/**
	 * Returns the same array as getSAdd.
	 */
	public JSONArray getServerAdd() {
		return getSAdd();
	}
}
