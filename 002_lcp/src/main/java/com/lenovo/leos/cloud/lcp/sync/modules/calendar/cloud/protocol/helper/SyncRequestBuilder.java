/*
 * Contract for turning one node's checksum comparison into the next request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;

/**
 * Turns one node's checksum reply into the request of either direction.
 */
public interface SyncRequestBuilder {
	/**
	 * Collects the local records that the comparison marks for upload.
	 */
	BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumResp,
			StepProgressListener stepProgressListener) throws Exception;

	/**
	 * Collects the server ids whose records must be fetched down.
	 */
	BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResp,
			StepProgressListener stepProgressListener) throws Exception;
}
