package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po;

import static com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol.*;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call log record, as stored on the device and as sent to the server.
 */
public class Calllog {
	public int id;
	public String number;
	public int type;
	public long date;
	public long duration;
	public int isNew;
	public int isRead;
	public String cachedName;
	public String cachedNumberLabel;
	public int cachedNumberType;

	/**
	 * The identity of a call: the same number, type, date and duration is the same call.
	 */
	public String uid() {
		// For number "555", type 1, date 1000 and duration 30 this gives "555_1_1000_30"; a null
		// number gives "null_1_1000_30".
		return number + "_" + type + "_" + date + "_" + duration;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_CLIENT_ID, id);
		// A null cachedName or label leaves its key out, since JSONObject.put with a null value
		// removes the key.
		json.put(KEY_NUMBER, number == null ? "" : number);
		json.put(KEY_TYPE, type);
		json.put(KEY_DATE, date);
		json.put(KEY_DURATION, duration);
		json.put(KEY_NEW, isNew);
		json.put(KEY_IS_READ, isRead);
		json.put(KEY_CACHED_NAME, cachedName);
		json.put(KEY_CACHED_NUMBER_LABEL, cachedNumberLabel);
		json.put(KEY_CACHED_NUMBER_TYPE, cachedNumberType);
		return json;
	}

	public static Calllog parse(JSONObject json) {
		// The device id is not read from the server record and stays 0.
		Calllog calllog = new Calllog();
		calllog.number = json.optString(KEY_NUMBER);
		calllog.type = json.optInt(KEY_TYPE);
		calllog.date = json.optLong(KEY_DATE);
		calllog.duration = json.optLong(KEY_DURATION);
		calllog.isNew = json.optInt(KEY_NEW);
		calllog.isRead = json.optInt(KEY_IS_READ);
		// A null default keeps a missing key null, rather than "" as the other optString calls
		// give.
		calllog.cachedName = json.optString(KEY_CACHED_NAME, null);
		calllog.cachedNumberLabel = json.optString(KEY_CACHED_NUMBER_LABEL, null);
		calllog.cachedNumberType = json.optInt(KEY_CACHED_NUMBER_TYPE);
		return calllog;
	}

	/**
	 * Orders by number, so the records of one number come together.
	 */
	public static class CalllogComparator implements Comparator<Calllog> {
		@Override
		public int compare(Calllog a, Calllog b) {
			// A null number sorts as "", ahead of every other number.
			String x = a.number == null ? "" : a.number;
			String y = b.number == null ? "" : b.number;
			return x.compareTo(y);
		}
	}
}
