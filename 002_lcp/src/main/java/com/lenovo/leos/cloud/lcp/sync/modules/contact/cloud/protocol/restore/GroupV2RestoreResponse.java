/*
 * Walks the server's per-contact group lists and collects each contact's group titles into an
 * ArrayList. The visitor gets a Bundle holding the contact sid and that list, and a false return
 * from onVisit ends the walk. A contact without a group array yields an empty list, and a body
 * without a contact array visits nothing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's group titles of each contact: {"result", "ct":[{"sid", "cg":[title...]}]}; each comes
 * to the visitor with "sid" (the contact's) and "cg" (its group titles).
 */
public class GroupV2RestoreResponse extends CommonSyncResponse {

	public GroupV2RestoreResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	public void traverseGroup(Visitor visitor) {
		JSONArray contacts = root.optJSONArray(KEY_CONTACT);
		if (contacts == null) {
			return;
		}
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject c = contacts.optJSONObject(i);
			ArrayList<String> titles = new ArrayList<String>();
			JSONArray groups = c.optJSONArray(KEY_GROUP);
			for (int j = 0; groups != null && j < groups.length(); j++) {
				titles.add(groups.optString(j));
			}
			Bundle b = new Bundle();
			b.putString(KEY_SID, c.optString(KEY_SID));
			b.putStringArrayList(KEY_GROUP, titles);
			if (!visitor.onVisit(b)) {
				return;
			}
		}
	}

	@Override
	public String toString() {
		return String.valueOf(root);
	}
}
