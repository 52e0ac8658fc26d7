/*
 * Parses a bookmark sync reply and turns its backed and revert arrays into Bookmark objects. The
 * constructor parses once into root; result, version and error read scalar fields, the has* checks
 * test for non-empty arrays, and the traverse methods call convertBookmark on each object element
 * and pass it to a visitor with a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncResponse implements BookmarkProtocol {

	/**
	 * Receives each converted bookmark and its position as a fraction of the array length.
	 */
	public static interface BookmarkSyncVisitor {
		void onVisit(float percent, Bookmark book);


	}
	JSONObject root = null;

	/**
	 * Bad JSON raises IllegalStateException so no instance ever holds an unparsed body.
	 */
	public BookmarkSyncResponse(String bodyString) {
		try {
			root = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public int getResult() {
		return (root == null || !root.has(KEY_RESULT)) ? -1 : root.optInt(KEY_RESULT);
	}

	public int getVersion() {
		// -1 marks a missing version key, matching the convention of getResult.
		return (root == null || !root.has(KEY_VERSION)) ? -1 : root.optInt(KEY_VERSION);
	}

	public String getError() {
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

	public boolean hasBacked() {
		JSONArray backed = root.optJSONArray(KEY_BACKED);
		if (backed != null && backed.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasRevert() {
		JSONArray revert = root.optJSONArray(KEY_REVERT);
		if (revert != null && revert.length() > 0) {
			return true;
		}
		return false;
	}

	public void traverseBacked(BookmarkSyncVisitor visitor) {
		traverse(root.optJSONArray(KEY_BACKED), visitor);
	}

	public void traverseRevert(BookmarkSyncVisitor visitor) {
		traverse(root.optJSONArray(KEY_REVERT), visitor);
	}

	/**
	 * Returns the raw array, or null when the key is absent or not an array.
	 */
	public JSONArray getBacked() {
		return root.optJSONArray(KEY_BACKED);
	}

	public JSONArray getRevert() {
		return root.optJSONArray(KEY_REVERT);
	}

	/**
	 * Non-object elements are skipped but still count toward len: with three items, the last one
	 * reports 3/3 = 1.0 regardless of skips.
	 */
	private void traverse(JSONArray array, BookmarkSyncVisitor visitor) {
		if (array == null) {
			return;
		}
		int len = array.length();
		for (int i = 0; i < len; i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				Bookmark bookmark = convertBookmark(item);
				visitor.onVisit(((float) 1.0) * (i + 1) / len, bookmark);
			}
		}
	}

	/**
	 * Missing fields fall back to the opt defaults: empty strings for text and 0 for visits.
	 * Unlike the request side, sid is read as well.
	 */
	public Bookmark convertBookmark(JSONObject jsonObject) {
		Bookmark bookmark = new Bookmark();
		bookmark.setTitle(jsonObject.optString(KEY_TITLE));
		bookmark.setUrl(jsonObject.optString(KEY_URL));
		bookmark.setVisits(jsonObject.optInt(KEY_VISITS));
		bookmark.setDate(jsonObject.optString(KEY_DATE));
		bookmark.setFavicon(jsonObject.optString(KEY_FAVICON));
		bookmark.setExtend(jsonObject.optString(KEY_EXTEND));
		bookmark.setSid(jsonObject.optString(KEY_SID));
		return bookmark;
	}
}
