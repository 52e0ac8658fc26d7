package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed checksum reply: per node, the lists c_add, dup, c_diff, c_delete (what the client should
 * send) and s_add, s_diff, s_delete (what it should fetch or drop), each of {cid, sid}.
 */
public class EventChecksumResponse extends BaseCalendarProtocol {
	public interface ChecksumVisitor {
		/**
		 * cid is null for items only the server holds; returning false stops the traversal.
		 */
		boolean onVisit(Long cid, Long sid);
	}

	public EventChecksumResponse(String bodyString) {
		super(bodyString);
	}

	private JSONArray list(String node, String key) {
		JSONObject holder = root.optJSONObject(node);
		JSONArray list = holder == null ? null : holder.optJSONArray(key);
		// A missing node or list reads as empty, so sizes are 0 and traversals do nothing.
		return list == null ? new JSONArray() : list;
	}

	private void tranverse(String node, String key, ChecksumVisitor visitor) {
		JSONArray list = list(node, key);
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			// Non-object entries are skipped; a missing cid or sid arrives as null.
			if (item != null && !visitor.onVisit(optLong(item, KEY_CID), optLong(item, KEY_SID))) {
				break;
			}
		}
	}

	/**
	 * True when the node holds nothing for the given direction to do.
	 */
	public boolean isEmpty(String node, boolean backup) {
		// dup counts in both directions: a backup with no c_add, c_diff or c_delete entries but
		// two dup entries is not empty.
		return getDupSize(node) == 0 && (backup
				? getCAddSize(node) + getCDiffSize(node) + getCDeleteSize(node) == 0
				: getSAddSize(node) + getSDiffSize(node) + getSDeleteSize(node) == 0);
	}

	public int getCAddSize(String node) {
		return list(node, "c_add").length();
	}

	public int getDupSize(String node) {
		return list(node, "dup").length();
	}

	public int getCDiffSize(String node) {
		return list(node, "c_diff").length();
	}

	public int getCDeleteSize(String node) {
		return list(node, "c_delete").length();
	}

	public int getSAddSize(String node) {
		return list(node, "s_add").length();
	}

	public int getSDiffSize(String node) {
		return list(node, "s_diff").length();
	}

	public int getSDeleteSize(String node) {
		return list(node, "s_delete").length();
	}

	public void tranverseCAdd(String node, ChecksumVisitor visitor) {
		tranverse(node, "c_add", visitor);
	}

	public void tranverseDup(String node, ChecksumVisitor visitor) {
		tranverse(node, "dup", visitor);
	}

	public void tranverseCDiff(String node, ChecksumVisitor visitor) {
		tranverse(node, "c_diff", visitor);
	}

	public void tranverseCDelete(String node, ChecksumVisitor visitor) {
		tranverse(node, "c_delete", visitor);
	}

	public void tranverseSAdd(String node, ChecksumVisitor visitor) {
		tranverse(node, "s_add", visitor);
	}

	public void tranverseSDiff(String node, ChecksumVisitor visitor) {
		tranverse(node, "s_diff", visitor);
	}

	public void tranverseSDelete(String node, ChecksumVisitor visitor) {
		tranverse(node, "s_delete", visitor);
	}
}
