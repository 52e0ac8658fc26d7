package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer about groups: {"result", "cg":[{"op", "cid", "sid", "n"}]}; a backup answers
 * with the groups it stored, a restore with the groups to write to the device.
 */
public class GroupBackupResponse extends CommonSyncResponse {

	public GroupBackupResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	/**
	 * Each group reaches the visitor with op, cid, sid and title. Missing numbers read as 0 and a
	 * missing op or title reads "". A false from the visitor ends the walk.
	 */
	public void traverseGroup(Visitor visitor) {
		JSONArray groups = root.optJSONArray(KEY_GROUP);
		if (groups == null) {
			return;
		}
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.optJSONObject(i);
			Bundle b = new Bundle();
			b.putString(KEY_OPERATION, g.optString(KEY_OPERATION));
			b.putInt(KEY_CID, g.optInt(KEY_CID));
			// The sid is a long here; callers that key groups by text must convert it.
			b.putLong(KEY_SID, g.optLong(KEY_SID));
			b.putString(KEY_TITLE, g.optString(KEY_TITLE));
			if (!visitor.onVisit(b)) {
				return;
			}
		}
	}
}
