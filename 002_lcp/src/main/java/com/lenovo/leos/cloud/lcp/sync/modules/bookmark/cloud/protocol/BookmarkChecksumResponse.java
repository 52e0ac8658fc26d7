/*
 * Wraps a parsed bookmark checksum reply. The constructor parses the body once and the accessors
 * read that shared root: result and error, emptiness checks for the server and client add, delete
 * and diff arrays, and traverse, which feeds each non-empty title of a chosen array to a visitor
 * with a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkChecksumResponse implements BookmarkProtocol {

	/**
	 * Callback for traverse; percent runs from above 0 up to 1.0 across the array.
	 */
	public static interface BookmarkChecksumVisitor {
		void onVisit(float percent, String title);
	}

	JSONObject root = null;

	/**
	 * Malformed JSON becomes an unchecked IllegalStateException, so callers never see a half-built
	 * response.
	 */
	public BookmarkChecksumResponse(String bodyString) {
		try {
			root = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public int getResult() {
		// -1 signals a missing result key, keeping it distinct from any value the server does
		// send.
		return (root == null) || !root.has(KEY_RESULT) ? -1 : root.optInt(KEY_RESULT);
	}

	public String getError() {
		// optString yields an empty string, not null, when the key is absent from a parsed body.
		return root == null ? null : root.optString(KEY_ERROR);
	}

	public String toString() {
		return root.toString();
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
	 * Each has* check treats a missing key, a non-array value and an empty array alike as false.
	 */
	public boolean hasSAdd() {
		JSONArray sadd = root.optJSONArray(KEY_S_ADD);
		if (sadd != null && sadd.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasCAdd() {
		JSONArray cadd = root.optJSONArray(KEY_C_ADD);
		if (cadd != null && cadd.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasSDel() {
		JSONArray sdel = root.optJSONArray(KEY_S_DEL);
		if (sdel != null && sdel.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasCDel() {
		JSONArray cdel = root.optJSONArray(KEY_C_DEL);
		if (cdel != null && cdel.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasSDiff() {
		JSONArray sdiff = root.optJSONArray(KEY_S_DIFF);
		if (sdiff != null && sdiff.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasCDiff() {
		JSONArray cdiff = root.optJSONArray(KEY_C_DIFF);
		if (cdiff != null && cdiff.length() > 0) {
			return true;
		}
		return false;
	}

	public void traverse(String key, BookmarkChecksumVisitor visitor) {
		traverse(root.optJSONArray(key), visitor);
	}

	public JSONArray getOperater(String key) {
		return root.optJSONArray(key);
	}

	/**
	 * Progress counts skipped entries too: with four items, the second reports 2/4 = 0.5 even if
	 * the first title was empty and never visited.
	 */
	private void traverse(JSONArray array, BookmarkChecksumVisitor visitor) {
		if (array == null) {
			return;
		}
		int len = array.length();
		for (int i = 0; i < len; i++) {
			String title = array.optString(i);
			if (!TextUtils.isEmpty(title)) {
				visitor.onVisit(((float) 1.0) * (i + 1) / len, title);
			}
		}
	}

}
