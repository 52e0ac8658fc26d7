/*
 * Assembles the JSON body of a bookmark checksum request: the constructor stores the version, each
 * addData call appends one title/checksum object to the data array, and toBytes or toString
 * serialises the result. JSON failures surface as IllegalArgumentException rather than checked
 * exceptions.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkChecksumRequest implements BookmarkProtocol {
	/**
	 * Mutable body shared by all adders; serialising reflects every call made so far.
	 */
	JSONObject requestBody = new JSONObject();

	public BookmarkChecksumRequest(int version) {
		super();
		try {
			requestBody.put(KEY_VERSION, version);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String val = toString();
		try {
			return val.getBytes("UTF-8");// Android-Java支持UTF-8
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * <pre>
	 * {@code
	 * {
	 * 	"title": "Baidu"
	 *  "checksum": "b11bf048d35e0849dc8e1e4fbdea2687"
	 * }
	 * }
	 * </pre>
	 */
	public void addData(String title, String checksum) {
		// Entries accumulate in call order and duplicates are kept; nothing checks for a title
		// already present.
		try {
			String key = KEY_DATA;
			JSONArray data = getDataArray(key);
			JSONObject itemBacked = toJSONObject(title, checksum);
			data.put(itemBacked);
			requestBody.put(key, data);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONObject toJSONObject(String title, String checksum) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_TITLE, title);
		jsonObject.put(KEY_CHECKSUM, checksum);
		return jsonObject;
	}

	/**
	 * Creates and stores the array on first use, so later calls keep appending to the same
	 * instance.
	 */
	private JSONArray getDataArray(String key) throws JSONException {
		JSONArray data = requestBody.optJSONArray(key);
		if (data == null) {
			data = new JSONArray();
			requestBody.put(key, data);
		}
		return data;
	}

}
