/*
 * Builds the JSON body of a restore request. device_id and pid "-1" are set at construction.
 * addRestoreBody copies the elements of a supplied array onto the end of the data array, and
 * repeated calls keep extending it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogRestoreRequest implements CalllogProtocol {
	JSONObject requestBody = new JSONObject();

	public CalllogRestoreRequest(String deviceId) {

		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			requestBody.put(KEY_PID, "-1");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The data key is created before the loop runs, so even a null or empty sms leaves the key in
	 * place.
	 */
	public void addRestoreBody(JSONArray sms) throws JSONException {
		JSONArray data = getDataArray();

		int n = sms.length();
		for (int i = 0; i < n; i++) {
			data.put(sms.get(i));
		}
	}

	private JSONArray getDataArray() throws JSONException {
		JSONArray data = requestBody.optJSONArray(KEY_DATA);
		if (data == null) {
			data = new JSONArray();
			requestBody.put(KEY_DATA, data);
		}
		return data;
	}

	/**
	 * Returns true once data exists, even if it is empty: a call to addRestoreBody with an empty
	 * array still creates the key.
	 */
	public boolean hasRestoreData() {
		return requestBody.opt(KEY_DATA) != null;
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String val = toString();
		try {
			return val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

}
