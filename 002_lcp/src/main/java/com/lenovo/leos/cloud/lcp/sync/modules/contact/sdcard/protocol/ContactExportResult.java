package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a contact package: {"cg":[{"n": title}], "ct":[{"st", "fs":[field...],
 * "ct_cg":[group title...]}], "total": contacts in the package}. Contacts come to the visitor as a
 * Contact under "ct" (GROUP fields hold the group's title) with the package total under
 * "local_number".
 */
public class ContactExportResult extends ContactProtocol {

	public ContactExportResult(String json) {
		try {
			// Bad JSON is only printed, not thrown, and root is then not assigned by this
			// constructor.
			root = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void traverseGroups(Visitor visitor) {
		JSONArray groups = root.optJSONArray(KEY_GROUP);
		// A missing group array means there are no groups.
		for (int i = 0; groups != null && i < groups.length(); i++) {
			Bundle b = new Bundle();
			b.putString(KEY_TITLE, groups.optJSONObject(i).optString(KEY_TITLE));
			if (!visitor.onVisit(b)) {
				return;
			}
		}
	}

	public void traverseContacts(Visitor visitor) {
		JSONArray contacts = root.optJSONArray(KEY_CONTACT);
		if (contacts == null) {
			return;
		}
		// Never less than the contacts actually present, even when total is missing (0) or too
		// small. Example: total 3 with 5 contacts gives 5.
		int total = Math.max(root.optInt(KEY_TOTAL), contacts.length());
		for (int i = 0; i < contacts.length(); i++) {
			Bundle b = new Bundle();
			b.putSerializable(KEY_CONTACT, ContactRestoreResponse.parseContact(contacts.optJSONObject(i)));
			b.putInt("local_number", total);
			// Returning false from the visitor stops the walk.
			if (!visitor.onVisit(b)) {
				return;
			}
		}
	}
}
