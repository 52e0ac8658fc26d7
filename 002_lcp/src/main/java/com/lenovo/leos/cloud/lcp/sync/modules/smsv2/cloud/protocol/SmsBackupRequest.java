package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages to back up, in "data", handled as the restore request's; the SD-card package also puts
 * local_number, local_time and local_catogary at the root.
 */
public class SmsBackupRequest extends SmsRestoreRequest {

	public SmsBackupRequest(String deviceId, String pid) {
		super(deviceId, pid);
	}

	/**
	 * Appends one object to "data"; the client id is the local row id. A null subject or body
	 * leaves its key out, as org.json's put removes a key on null.
	 */
	public void addSms(Sms sms) {
		JSONObject item = new JSONObject();
		try {
			item.put(KEY_CLIENT_ID, sms.getId());
			item.put(KEY_ADDRESS, sms.getAddress());
			item.put(KEY_DATE, sms.getDate());
			item.put(KEY_STATUS, sms.getStatus());
			item.put(KEY_TYPE, sms.getType());
			item.put(KEY_SUBJECT, sms.getSubject());
			item.put(KEY_BODY, sms.getBody());
			item.put(KEY_SERVICE_CENTER, sms.getServiceCenter());
			item.put(KEY_READ, sms.getRead());
			item.put(KEY_LOCKED, sms.getLocked());
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		getDataArray().put(item);
	}

	/**
	 * Empties the whole body, root fields included.
	 */
	public void clearData() {
		// Root fields put by the putXToJSONroot methods are lost as well and must be put again.
		requestBody = new JSONObject();
	}

	/**
	 * Unlike addSms, these pass a JSONException on to the caller.
	 */
	public void putNumberToJSONroot(int number) throws JSONException {
		requestBody.put(LOCAL_NUMBER, number);
	}

	public void putTimeToJSONroot(long time) throws JSONException {
		requestBody.put(LOCAL_TIME, time);
	}

	public void putCatogaryToJSONroot(String catogary) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, catogary);
	}
}
