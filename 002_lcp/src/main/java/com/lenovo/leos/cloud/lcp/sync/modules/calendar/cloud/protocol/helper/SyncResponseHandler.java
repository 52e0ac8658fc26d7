package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

/**
 * Applies one node's backup or restore reply to the local store and the id map.
 */
public interface SyncResponseHandler {
	/**
	 * A non-zero result is returned as is, and nothing is applied.
	 */
	TaskResult handleBackupResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception;

	/**
	 * Result 2 means at least one item failed to apply; the others are still applied.
	 */
	TaskResult handleRestoreResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception;
}
