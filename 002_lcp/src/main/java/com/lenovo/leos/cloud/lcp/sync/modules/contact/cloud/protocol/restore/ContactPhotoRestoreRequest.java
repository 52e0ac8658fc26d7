/*
 * Gathers the contact sids whose photos are to be fetched and serialises them with the device id.
 * toString re-attaches the current array on each call, so clearPortraits can begin a new batch
 * after a request. The sids stay strings here, unlike the contact restore request, which sends
 * numbers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photos to fetch, by contact sid: {"device_id", "pt":[sid...]}.
 */
public class ContactPhotoRestoreRequest extends ContactProtocol {
	private JSONObject requestBody = new JSONObject();
	private JSONArray sids = new JSONArray();

	public ContactPhotoRestoreRequest(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addPortrait(String sid) {
		sids.put(sid);
	}

	public int getPortraitSize() {
		return sids.length();
	}

	public void clearPortraits() {
		sids = new JSONArray();
	}

	public boolean hasRestoreData() {
		return sids.length() > 0;
	}

	@Override
	public String toString() {
		try {
			requestBody.put(KEY_PORTRAIT, sids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestBody.toString();
	}
}
