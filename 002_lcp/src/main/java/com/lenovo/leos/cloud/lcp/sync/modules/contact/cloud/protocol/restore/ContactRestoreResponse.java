package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contacts the server sends back: {"result", "ct":[{"op", "sid", "st", "fs":[field...],
 * "ct_cg":[group sid...]}]}. Each comes to the visitor as a Contact under "ct", its groups as
 * GROUP fields holding the group's sid.
 */
public class ContactRestoreResponse extends CommonSyncResponse {

	public ContactRestoreResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	@Override
	public void traverseContact(Visitor visitor) {
		JSONArray contacts = root.optJSONArray(KEY_CONTACT);
		if (contacts == null) {
			return;
		}
		for (int i = 0; i < contacts.length(); i++) {
			Bundle b = new Bundle();
			// The whole Contact goes under "ct" as a Serializable. A false from the visitor stops
			// the walk.
			b.putSerializable(KEY_CONTACT, parseContact(contacts.optJSONObject(i)));
			if (!visitor.onVisit(b)) {
				return;
			}
		}
	}

	/** A contact of the protocol; its "ct_cg" entries (group sids or titles) become GROUP fields. */
	public static Contact parseContact(JSONObject json) {
		Contact c = new Contact();
		// An entry without "op" is taken as an add.
		c.op = json.optString(KEY_OPERATION, VAL_ADD);
		// sourceid is null only when "sid" is absent. A numeric sid becomes its decimal text.
		c.sourceid = json.has(KEY_SID) ? json.optString(KEY_SID) : null;
		c.starred = json.optInt(KEY_STARED);
		JSONArray fs = json.optJSONArray(KEY_FIELD);
		// A missing "fs" or "ct_cg" just leaves the contact without fields of that kind.
		for (int i = 0; fs != null && i < fs.length(); i++) {
			c.fields.add(Field.fromJSON(fs.optJSONObject(i)));
		}
		JSONArray groups = json.optJSONArray(KEY_CONTACT_GROUP);
		for (int i = 0; groups != null && i < groups.length(); i++) {
			Field g = Field.newInstance("GROUP");
			// The group entry is kept as its text, whether it is a sid or a title.
			g.value = groups.optString(i);
			c.fields.add(g);
		}
		return c;
	}
}
