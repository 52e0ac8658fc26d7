/*
 * Parses a response body into a JSON root that subclasses read, reports the result code (-1 when
 * absent) and error text, and serializes the root back to UTF-8 bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsResultJson implements AppProtocol {
	
	protected JSONObject root = null;

	/**
	 * Malformed JSON becomes an unchecked IllegalStateException, so a constructed object always
	 * holds a root.
	 */
	public AbsResultJson(String bodyString) {
		try {
			this.root = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult() {
		return (root == null || !root.has(KEY_RESULT)) ? -1 : root.optInt(KEY_RESULT);
	}
	
	public String getError() {
		return root == null ? null : root.optString(KEY_ERROR);
	}
	
	@Override
	public byte[] toBytes() {
		final String val = root.toString();
		try {
			return val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
}
