/*
 * Wraps the JSON reply to a checksum request and exposes its three month lists: diff, c_add and
 * s_add. The has methods report whether a list is present and non-empty, and the get methods
 * return the raw arrays. The traverse methods feed diff or c_add entries to a Visitor one month at
 * a time, passing the month's phone numbers and a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogChecksumResponse implements CalllogProtocol {
	public interface Visitor {
		void onVisit(float progress, String month, String... minusData);
	}

	JSONObject root = null;

	public CalllogChecksumResponse(String bodyString) {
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

	@Override
	public byte[] toBytes() {
		return null;
	}

	public boolean hasSAdd() {
		JSONArray sadd = root.optJSONArray(KEY_S_ADD);
		if (sadd != null && sadd.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasCAdd() {
		JSONArray cadd = root.optJSONArray(KEY_C_ADD);
		if (cadd != null && cadd.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasDiff() {
		JSONArray diff = root.optJSONArray(KEY_DIFF);
		if (diff != null && diff.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void traverseContactDiff(Visitor visitor) {
		traverse(root.optJSONArray(KEY_DIFF), visitor);
	}

	public void traverseContactCAdd(Visitor visitor) {
		traverse(root.optJSONArray(KEY_C_ADD), visitor);
	}

	public JSONArray getSAdd() {
		return root.optJSONArray(KEY_S_ADD);
	}

	public JSONArray getDiff() {
		return root.optJSONArray(KEY_DIFF);
	}

	/**
	 * Entries that are not objects, lack a month or have no phones are skipped but still count
	 * toward len, so progress can jump. With len 4, the second entry reports 2/4 = 0.5. A missing
	 * array does nothing.
	 */
	private void traverse(JSONArray array, Visitor visitor) {
		if (array == null) {
			return;
		}

		int len = array.length();
		for (int i = 0; i < len; i++) {
			JSONObject itm = array.optJSONObject(i);
			if (itm != null) {
				String month = itm.optString(KEY_MONTH);
				JSONArray phones = itm.optJSONArray(KEY_PHONE);
				if (TextUtils.isEmpty(month) || phones == null
						|| phones.length() == 0) {
					continue;
				}

				// Copies the phones into a fresh String array for each entry, so the visitor may
				// sort it in place.
				String[] phoneList = new String[phones.length()];
				for (int j = 0; j < phoneList.length; j++) {
					phoneList[j] = phones.optString(j);
				}

				visitor.onVisit(1.0f * (i + 1) / len, month, phoneList);
			}
		}
	}
}
