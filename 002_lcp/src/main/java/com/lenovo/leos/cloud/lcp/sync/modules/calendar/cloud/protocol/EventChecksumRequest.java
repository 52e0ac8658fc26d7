package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checksum body: the client's version and, per node ("calendar", "event", "partevent"), one
 * {cid, sid, checksum} per local item; sid is left out for items not synced yet.
 */
public class EventChecksumRequest extends BaseCalendarProtocol {
	public static final String NODE_SUB_EVENT = "partevent";
	public static final String KEY_CHECKSUM = "checksum";

	public void addChecksum(String node, Long cid, Long sid, String checksum) throws JSONException {
		JSONObject item = new JSONObject();
		item.put(KEY_CID, cid);
		// A null sid removes the key, which is how unsynced items go out without one.
		item.put(KEY_SID, sid);
		item.put(KEY_CHECKSUM, checksum);
		array(node).put(item);
	}

	public void addSubEventChecksum(Long cid, Long sid, String checksum) throws JSONException {
		addChecksum(NODE_SUB_EVENT, cid, sid, checksum);
	}

	/**
	 * Creates the node when absent, so hasExistSubEventNode turns true even with no item in it.
	 */
	public JSONArray getSubEventNode() throws JSONException {
		return array(NODE_SUB_EVENT);
	}

	public boolean hasExistSubEventNode() {
		return root.has(NODE_SUB_EVENT);
	}

	public int getSubEventChecksumSize() throws JSONException {
		return getSubEventNode().length();
	}

	public void addVersionChecksum(int version) throws JSONException {
		// Overwrites any version put earlier.
		root.put(KEY_VERSION, version);
	}
}
