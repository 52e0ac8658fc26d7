/*
 * Turns each entry of the server's backup answer into a Bundle holding op, cid and sid, and hands
 * it to the visitor in order. The walk stops as soon as onVisit returns false. A missing contact
 * array visits nothing, and an absent key falls back to the opt default ("" or 0).
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a backup: {"result", "ct":[{"op", "cid", "sid"}]}, the sid a number.
 */
public class ContactBackupResponse extends CommonSyncResponse {

	public ContactBackupResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	@Override
	public void traverseContact(Visitor visitor) {
		JSONArray contacts = root.optJSONArray(KEY_CONTACT);
		if (contacts == null) {
			return;
		}
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject c = contacts.optJSONObject(i);
			Bundle b = new Bundle();
			b.putString(KEY_OPERATION, c.optString(KEY_OPERATION));
			b.putInt(KEY_CID, c.optInt(KEY_CID));
			b.putLong(KEY_SID, c.optLong(KEY_SID));
			if (!visitor.onVisit(b)) {
				return;
			}
		}
	}
}
