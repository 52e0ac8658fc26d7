/*
 * Parses the restore reply text once, in the constructor, which throws IllegalStateException if
 * the text is not a JSON object. getResult and getAllCalllog then read the kept root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed restore reply: the result and the server's records under "data".
 */
public class CalllogRestoreResponse implements CalllogProtocol {
	JSONObject root = null;

	public CalllogRestoreResponse(String bodyString) {
		try {
			root = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public int getResult() {
		// Gives -1 when there is no result key: {} gives -1, while {"result":0} gives 0.
		return root != null && root.has(KEY_RESULT) ? root.optInt(KEY_RESULT) : -1;
	}

	public List<Calllog> getAllCalllog() {
		List<Calllog> calllogs = new ArrayList<Calllog>();
		JSONArray data = root.optJSONArray(KEY_DATA);
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			// Entries that are not JSON objects are skipped, and a missing data array gives an
			// empty list.
			if (item != null) {
				calllogs.add(Calllog.parse(item));
			}
		}
		return calllogs;
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
