/*
 * Holds one JSON object per calendar message: request subclasses fill it through array, while
 * response subclasses parse the reply body into it in the constructor. toBytes sends its text form
 * as UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common base of the calendar sync messages: one JSON object, sent as UTF-8.
 */
public abstract class BaseCalendarProtocol implements Protocol {
	public static final String KEY_RESULT = "result";
	public static final String KEY_DATA = "data";
	public static final String KEY_VERSION = "version";
	public static final String KEY_CID = "cid";
	public static final String KEY_SID = "sid";
	public static final String KEY_OP = "op";

	protected JSONObject root;

	protected BaseCalendarProtocol() {
		root = new JSONObject();
	}

	/**
	 * A body that is not a JSON object throws, so every response subclass fails at construction on
	 * such a reply.
	 */
	protected BaseCalendarProtocol(String bodyString) {
		try {
			root = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public int getResult() {
		// A missing result gives -1, which callers can tell apart from 0.
		return root.has(KEY_RESULT) ? root.optInt(KEY_RESULT) : -1;
	}

	/**
	 * True once anything has been put in the message.
	 */
	public boolean hasData() {
		// Any key counts, so a request holding only a version also has data.
		return root.length() > 0;
	}

	/**
	 * The array under key, created on first use.
	 */
	protected JSONArray array(String key) throws JSONException {
		// optJSONArray gives null both when the key is absent and when its value is not an array;
		// in the second case the value is replaced.
		JSONArray array = root.optJSONArray(key);
		if (array == null) {
			array = new JSONArray();
			root.put(key, array);
		}
		return array;
	}

	protected static Long optLong(JSONObject json, String key) {
		// An absent key or a JSON null gives null rather than 0.
		return json.has(key) && !json.isNull(key) ? Long.valueOf(json.optLong(key)) : null;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	@Override
	public byte[] toBytes() {
		try {
			return toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
