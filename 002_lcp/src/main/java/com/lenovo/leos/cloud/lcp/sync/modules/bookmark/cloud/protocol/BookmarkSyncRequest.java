/*
 * Builds the JSON body of a bookmark sync request. The constructor stores the device id; addRevert
 * and addDelete append titles to their own arrays, and addBacked appends a full bookmark object
 * built by toJSONObject. Every adder gets its array through getDataArray, so arrays appear in the
 * body only once something is added. toBytes encodes the accumulated body as UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncRequest implements BookmarkProtocol {

	/**
	 * Accumulates state across adder calls; no method removes entries.
	 */
	JSONObject requestBody = new JSONObject();

	public BookmarkSyncRequest(String deviceId) {
		super();
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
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
	 * Titles are stored as plain strings; repeats are appended, not merged.
	 */
	public void addRevert(String title) {
		try {
			String key = KEY_REVERT;
			JSONArray revert = getDataArray(key);
			revert.put(title);
			requestBody.put(key, revert);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void addDelete(String title) {
		try {
			String key = KEY_DELETE;
			JSONArray delete = getDataArray(key);
			delete.put(title);
			requestBody.put(key, delete);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Any JSONException from serialising the bookmark is rethrown as IllegalArgumentException.
	 */
	public void addBacked(Bookmark bookmark) {
		try {
			String key = KEY_BACKED;
			JSONArray backed = getDataArray(key);
			JSONObject itemBacked = toJSONObject(bookmark);
			backed.put(itemBacked);
			requestBody.put(key, backed);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 
		{
			"title": "百度",
			"url": "http://www.baidu.com",
			"visits": "100",
			"date": "1418979713228",
			"favicon": "android.data....",
			"extend": "openid="#u2"
		}
	 */

	public JSONObject toJSONObject(Bookmark bookmark) throws JSONException {
		// Writes six fields; sid is not included, although BookmarkSyncResponse.convertBookmark
		// reads one.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(KEY_TITLE, bookmark.getTitle());
		jsonObject.put(KEY_URL, bookmark.getUrl());
		jsonObject.put(KEY_VISITS, bookmark.getVisits());
		jsonObject.put(KEY_DATE, bookmark.getDate());
		jsonObject.put(KEY_FAVICON, bookmark.getFavicon());
		jsonObject.put(KEY_EXTEND, bookmark.getExtend());
		return jsonObject;
	}

	/**
	 * Stores a new array on first access, so the returned instance is the one already held by
	 * requestBody.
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
