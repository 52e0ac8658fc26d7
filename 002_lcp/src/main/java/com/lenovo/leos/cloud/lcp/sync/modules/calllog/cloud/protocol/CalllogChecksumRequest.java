/*
 * Builds the JSON body of a checksum request. device_id and a fixed pid of "-1" are set at
 * construction, and type may be added later. addMonthData groups per-phone summaries under one
 * entry per month in the data array. The body is serialized with toString, or as UTF-8 bytes via
 * toBytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogChecksumRequest implements CalllogProtocol {
	protected JSONObject requestBody = new JSONObject();

	public CalllogChecksumRequest(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			requestBody.put(KEY_PID, "-1");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void addType(String type) {
		try {
			requestBody.put(CalllogProtocol.KEY_TYPE, type);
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
		String val = toString();
		try {
			return val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Appends one phone summary to the month's data list. For example, two calls for the same
	 * month with different phones give one month entry whose data holds two objects. The locked
	 * key is written only when the list has at least one value.
	 */
	public void addMonthData(String month, String phone, int count,
			long timesum, List<Long> locked) {
		try {
			JSONObject item = getMonthDataHolder(month);

			JSONObject itemData = new JSONObject();
			itemData.put(KEY_PHONE, phone);
			itemData.put(KEY_NUMS, count);
			itemData.put(KEY_TIMESUM, timesum);

			if (locked != null && locked.size() > 0) {
				JSONArray lockeds = new JSONArray();
				for (Long l : locked) {
					lockeds.put(l);
				}
				itemData.put(KEY_LOCKED, lockeds);
			}

			JSONArray itemDatas = item.optJSONArray(KEY_DATA);
			itemDatas.put(itemData);
		} catch (JSONException je) {
			throw new IllegalArgumentException(je);
		}
	}

	/**
	 * Does a linear search for the entry whose month matches. If none exists, a new entry with an
	 * empty data array is appended, so addMonthData always gets an array to add to.
	 */
	private JSONObject getMonthDataHolder(String month) throws JSONException {

		JSONArray items = getDataArray();
		int size = items.length();

		for (int i = 0; i < size; i++) {
			JSONObject monthData = items.getJSONObject(i);
			String m = monthData.optString(KEY_MONTH);
			if (m != null && m.equals(month)) {
				return monthData;
			}
		}

		JSONObject item = new JSONObject();
		item.put(KEY_MONTH, month);
		item.put(KEY_DATA, new JSONArray());
		items.put(item);

		return item;
	}

	private JSONArray getDataArray() throws JSONException {
		JSONArray data = requestBody.optJSONArray(KEY_DATA);
		if (data == null) {
			data = new JSONArray();
			requestBody.put(KEY_DATA, data);
		}
		return data;
	}
}
