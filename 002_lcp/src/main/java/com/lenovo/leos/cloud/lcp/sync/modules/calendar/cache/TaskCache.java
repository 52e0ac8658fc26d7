package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The server sid to local event id map of the running calendar task, filled while the checksums are
 * built.
 */
public class TaskCache {
	/**
	 * Static, so it is shared by every caller; entries stay until clear().
	 */
	private static final Map<Long, Long> eventCids = new HashMap<Long, Long>();

	public static synchronized void putEventCid(Long sid, Long cid) {
		eventCids.put(sid, cid);
	}

	public static synchronized Long getEventCid(Long sid) {
		return eventCids.get(sid);
	}

	public static synchronized void clear() {
		eventCids.clear();
	}
}
