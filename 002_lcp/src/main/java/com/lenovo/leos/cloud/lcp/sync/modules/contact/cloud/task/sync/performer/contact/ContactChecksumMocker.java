package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checksum answer the server would give while it has not changed since the last sync: only the
 * device's own changes (added cids, changed and deleted sids), nothing on the server side.
 */
public class ContactChecksumMocker {

	/**
	 * No server call is made. The answer has result 0 and only the device-side add, diff and
	 * delete lists of localChange. Every server-side list is left out.
	 */
	public SyncChecksumResponse checksum(LocalChange localChange) {
		try {
			JSONObject ct = new JSONObject();
			ct.put(ContactProtocol.KEY_C_ADD, new JSONArray(localChange.addList));
			ct.put(ContactProtocol.KEY_C_DIFF, new JSONArray(localChange.diffList));
			ct.put(ContactProtocol.KEY_C_DEL, new JSONArray(localChange.delList));
			JSONObject root = new JSONObject();
			root.put(ContactProtocol.KEY_RESULT, 0);
			root.put(ContactProtocol.KEY_CONTACT, ct);
			return new SyncChecksumResponse(root.toString());
		} catch (JSONException e) {
			// A JSONException is rethrown unchecked, so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}
}
