/*
 * Collects backup entries for contacts into a JSON array and serialises them, with the device id,
 * into one request body. addContact and updateContact both go through putContact, which writes the
 * op, the cid, a numeric sid when one is given, starred as 1 or 0, each field's JSON and the group
 * sids. delContact writes only the op and the sid. toString re-attaches the current array on every
 * call, so clearContactArray can start a fresh batch after a request is sent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contacts to back up: {"device_id", "ct":[{"op", "cid", "sid", "st", "fs":[field...],
 * "ct_cg":[group sid...]}]}, one entry per added, changed or deleted contact.
 */
public class ContactBackupRequest extends ContactProtocol {
	private JSONObject requestBody = new JSONObject();
	/**
	 * Replaced by clearContactArray rather than emptied, which is why toString must put it into
	 * the body again each time.
	 */
	private JSONArray contacts = new JSONArray();

	public ContactBackupRequest(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addContact(int cid, boolean starred, List<Field> fields, List<Long> groupSids) {
		putContact(VAL_ADD, cid, null, starred, fields, groupSids);
	}

	public void updateContact(int cid, boolean starred, List<Field> fields, List<Long> groupSids, String sid) {
		putContact(VAL_UPDATE, cid, sid, starred, fields, groupSids);
	}

	public void delContact(long sid) {
		try {
			JSONObject c = new JSONObject();
			c.put(KEY_OPERATION, VAL_DELETE);
			c.put(KEY_SID, sid);
			contacts.put(c);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void putContact(String op, int cid, String sid, boolean starred, List<Field> fields, List<Long> groupSids) {
		try {
			JSONObject c = new JSONObject();
			c.put(KEY_OPERATION, op);
			c.put(KEY_CID, cid);
			if (sid != null) {
				// The sid must be a decimal long: Long.parseLong throws NumberFormatException
				// otherwise, and that propagates because only JSONException is caught.
				c.put(KEY_SID, Long.parseLong(sid));
			}
			c.put(KEY_STARED, starred ? 1 : 0);
			JSONArray fs = new JSONArray();
			// fields must not be null; a null groupSids only gives an empty group array.
			for (Field f : fields) {
				fs.put(f.toJSON());
			}
			c.put(KEY_FIELD, fs);
			JSONArray groups = new JSONArray();
			if (groupSids != null) {
				for (Long gsid : groupSids) {
					groups.put(gsid);
				}
			}
			c.put(KEY_CONTACT_GROUP, groups);
			contacts.put(c);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean hasBackupData() {
		return contacts.length() > 0;
	}

	public int queryBackupSize() {
		return contacts.length();
	}

	public void clearContactArray() {
		contacts = new JSONArray();
	}

	@Override
	public String toString() {
		try {
			requestBody.put(KEY_CONTACT, contacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestBody.toString();
	}
}
