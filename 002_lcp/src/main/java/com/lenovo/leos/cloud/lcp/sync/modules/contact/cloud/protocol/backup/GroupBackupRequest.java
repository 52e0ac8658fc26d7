/*
 * Builds the group backup body. Add, update and delete all go through putGroup, which writes the
 * op and title, plus cid and sid only when given: an add has no sid and a delete has no cid. The
 * groups array is attached to the body in the constructor, so toString only serialises it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups to back up: {"device_id", "cg":[{"op", "cid", "sid", "n"}]}.
 */
public class GroupBackupRequest extends ContactProtocol {
	private JSONObject requestBody = new JSONObject();
	private JSONArray groups = new JSONArray();

	public GroupBackupRequest(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			// Because the same array object is put now, every later groups.put already shows in
			// the body without a further put.
			requestBody.put(KEY_GROUP, groups);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addGroup(int cid, String title) {
		putGroup(VAL_ADD, cid, null, title);
	}

	public void updateGroup(int cid, Long sid, String title) {
		putGroup(VAL_UPDATE, cid, sid, title);
	}

	public void delGroup(long sid, String title) {
		putGroup(VAL_DELETE, null, sid, title);
	}

	private void putGroup(String op, Integer cid, Long sid, String title) {
		try {
			JSONObject g = new JSONObject();
			g.put(KEY_OPERATION, op);
			if (cid != null) {
				g.put(KEY_CID, cid);
			}
			if (sid != null) {
				g.put(KEY_SID, sid);
			}
			g.put(KEY_TITLE, title);
			groups.put(g);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean hasBackupData() {
		return groups.length() > 0;
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}
}
