/*
 * Runs the checksum, send and apply flow of SyncStep in the backup direction for sub-events. The
 * node comes from EventChecksumRequest.NODE_SUB_EVENT rather than from its checksum builder, while
 * all three helpers are the sub-event ones built from the same task and context. parse wraps the
 * backup reply in a SubEventBackupResponse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.AbsCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * The backup step of sub-events, on the "partevent" node.
 */
public class SubEventBackupStep extends SyncStep<SubEventBackupResponse> {
	public SubEventBackupStep(Task task, Context context, String currentUser) {
		// Passing true picks buildBackupRequest, the /backup path and handleBackupResponse.
		// Progress runs from ONGOING_SE_CHECKSUM_PRE up to four above it.
		super(task, context, currentUser, EventChecksumRequest.NODE_SUB_EVENT, true, AbsCalendarTask.ONGOING_SE_CHECKSUM_PRE,
				new SubEventChecksumBuilder(context, task), new SubEventSyncRequestBuilder(context, task),
				new SubEventSyncResponseHandler(context, task));
	}

	@Override
	protected SubEventBackupResponse parse(String json) {
		// Reached only when the request had data and the task was not cancelled.
		return new SubEventBackupResponse(json);
	}
}
