/*
 * Gathers the sids of contacts to fetch and serialises them with the device id. toString
 * re-attaches the array on each call, so clearContactArray can begin a new batch.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contacts to fetch from the server: {"device_id", "ct":[sid...]}.
 */
public class ContactRestoreRequest extends ContactProtocol {
	private JSONObject requestBody = new JSONObject();
	private JSONArray sids = new JSONArray();

	public ContactRestoreRequest(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addRawContact(String sid) {
		try {
			// Sids go out as numbers. One that doesn't parse is logged and left out, so
			// queryRestoreSize counts only the parsed sids.
			sids.put(Long.parseLong(sid));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public boolean hasRestoreData() {
		return sids.length() > 0;
	}

	public int queryRestoreSize() {
		return sids.length();
	}

	public void clearContactArray() {
		sids = new JSONArray();
	}

	@Override
	public String toString() {
		try {
			requestBody.put(KEY_CONTACT, sids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestBody.toString();
	}
}
