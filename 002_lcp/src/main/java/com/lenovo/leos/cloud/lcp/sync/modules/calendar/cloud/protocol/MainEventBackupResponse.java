package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed backup reply: per item sent, {cid, sid, op} with op "add", "update" or "delete".
 */
public class MainEventBackupResponse extends BaseCalendarProtocol {
	/**
	 * Return false to stop the traversal after the current entry.
	 */
	public interface EventBackupVisitor {
		boolean onVisit(Long cid, Long sid, String op);
	}

	public MainEventBackupResponse(String bodyString) {
		super(bodyString);
	}

	/**
	 * Visits the entries under "data" in order and stops as soon as the visitor returns false. A
	 * missing array or an entry that is not an object visits nothing.
	 */
	public void tranverseResponse(EventBackupVisitor visitor) {
		JSONArray data = root.optJSONArray(KEY_DATA);
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			if (item != null && !visitor.onVisit(optLong(item, KEY_CID), optLong(item, KEY_SID),
					item.optString(KEY_OP))) {
				break;
			}
		}
	}
}
