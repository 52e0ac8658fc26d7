package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONException;

/**
 * Restore body: the sids of the items to fetch, under "sids".
 */
public class CommonRestoreRequest extends BaseCalendarProtocol {
	public void addSID(Long sid) {
		try {
			array("sids").put(sid);
		} catch (JSONException e) {
			// Surfaces as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
