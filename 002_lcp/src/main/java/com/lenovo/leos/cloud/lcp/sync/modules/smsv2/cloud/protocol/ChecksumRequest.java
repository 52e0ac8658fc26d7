package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumRequest;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SMS checksum body, laid out as the call log's: device_id, pid "-1" and per month ("yyyyMM")
 * one entry per phone with its message count (nums), the sum of the dates (timesum) and the dates
 * of the locked messages (locked). With phones set, the server answers for those phones alone.
 */
public class ChecksumRequest extends CalllogChecksumRequest implements SmsProtocol {

	public ChecksumRequest(String deviceId) {
		super(deviceId);
	}

	/**
	 * The server then answers for these phones alone; a HashSet gives no fixed order. A
	 * JSONException comes back unchecked.
	 */
	public void setPhones(Collection<String> phones) {
		try {
			requestBody.put(KEY_PHONES, new JSONArray(phones));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
