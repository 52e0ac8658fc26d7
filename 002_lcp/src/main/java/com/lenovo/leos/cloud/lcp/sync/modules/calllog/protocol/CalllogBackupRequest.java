/*
 * Builds the JSON body of a call log backup. The constructor sets the fixed keys, and addCalllog
 * appends each record's toJson to the data array. The body holds that array itself, so records
 * added after construction still appear in toString and toBytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup body: device_id, pid "-1", and the records to upload under "data".
 */
public class CalllogBackupRequest implements CalllogProtocol {
	JSONObject requestBody = new JSONObject();
	JSONArray data = new JSONArray();

	public CalllogBackupRequest(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			requestBody.put(KEY_PID, "-1");
			// The array is put now, while still empty; later additions show through this same
			// object.
			requestBody.put(KEY_DATA, data);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void addCalllog(Calllog calllog) {
		try {
			data.put(calllog.toJson());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		try {
			// The JVM must always support UTF-8, so this catch is not expected to run.
			return toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
}
