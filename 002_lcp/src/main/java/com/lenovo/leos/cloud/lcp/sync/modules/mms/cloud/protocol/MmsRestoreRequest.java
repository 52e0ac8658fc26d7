package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The revert body of one MMS: device_id, pid and data:[the s_add entry of the message].
 */
public class MmsRestoreRequest extends SmsRestoreRequest {

	public MmsRestoreRequest(String deviceId, String pid) {
		super(deviceId, pid);
	}

	public void addRestoreBody(JSONObject entry) throws JSONException {
		addRestoreBodyByMonth(entry);
	}

	public JSONObject getRequestBody() {
		try {
			// Re-parses the request's own text, so the answer is a separate object and later
			// addRestoreBody calls do not show in it.
			return new JSONObject(toString());
		} catch (JSONException e) {
			// Reached only if toString stops yielding a JSON object.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
}
