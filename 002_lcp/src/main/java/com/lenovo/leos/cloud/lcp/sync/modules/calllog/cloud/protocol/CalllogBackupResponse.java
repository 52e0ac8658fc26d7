/*
 * Read-only view of the JSON reply to a backup upload; toBytes returns null because this object is
 * never sent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBackupResponse implements CalllogProtocol {
	JSONObject root = null;

	/**
	 * A malformed body throws IllegalStateException, so root is set whenever an instance exists.
	 */
	public CalllogBackupResponse(String bodyString) {
		try {
			root = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	public int getResult() {
		return root != null && root.has(KEY_RESULT) ? root
				.optInt(KEY_RESULT) : -1;
	}

	public String getError() {
		return (root == null) ? null : root.optString(KEY_ERROR);
	}

	/**
	 * Reads add_num, giving 0 when the key is absent or not a number.
	 */
	public int getAddNum() {
		return root.optInt(KEY_ADD_NUM);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
