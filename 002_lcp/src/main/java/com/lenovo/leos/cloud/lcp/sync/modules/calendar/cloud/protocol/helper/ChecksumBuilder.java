package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;

import org.json.JSONException;

/**
 * Builds one node's checksum request from the local store.
 */
public interface ChecksumBuilder {
	/**
	 * The implementations report progress per item and stop early on cancel, returning what was
	 * built so far.
	 */
	EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException;
}
