package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What the photo checksum step learnt, for the photo performers: per contact cid its photo's
 * adler on the device ("client") and as sent to the server, its photo row, the cids that share a
 * photo, and per server photo sid its adler. The maps are live and safe for the download threads.
 */
public class PhotoSyncCache {
	/**
	 * The synchronized wrappers guard single calls only; code that iterates one of these maps must
	 * hold the map's own lock while it does.
	 */
	private final Map<Integer, String> cid2LenMap = Collections.synchronizedMap(new HashMap<Integer, String>());
	private final Map<Integer, String> cid2ServerLenMap = Collections.synchronizedMap(new HashMap<Integer, String>());
	private final Map<Integer, Integer> cid2fieldIdMap = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	/**
	 * Several cids can share one adler, so each adler key collects the set of cids whose photo has
	 * that value.
	 */
	private final Map<String, Set<Integer>> len2CidsMap = Collections.synchronizedMap(new HashMap<String, Set<Integer>>());
	private final Map<String, String> sid2ServerAdlerMap = Collections.synchronizedMap(new HashMap<String, String>());

	public Map<Integer, String> getCid2LenMap() {
		return cid2LenMap;
	}

	public Map<Integer, String> getCid2ServerLenMap() {
		return cid2ServerLenMap;
	}

	public Map<Integer, Integer> getCid2fieldIdMap() {
		return cid2fieldIdMap;
	}

	public Map<String, Set<Integer>> getLen2CidsMap() {
		return len2CidsMap;
	}

	public Map<String, String> getSid2ServerAdlerMap() {
		return sid2ServerAdlerMap;
	}
}
