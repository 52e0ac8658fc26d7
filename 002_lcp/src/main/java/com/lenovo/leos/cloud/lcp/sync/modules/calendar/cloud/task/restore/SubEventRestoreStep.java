/*
 * Runs the checksum, send and apply flow of SyncStep in the restore direction for sub-events. The
 * node comes from EventChecksumRequest.NODE_SUB_EVENT, and the three helpers are the sub-event
 * ones built from the same task and context. parse builds a SubEventRestoreResponse from the
 * context and the reply text, and the handler applies it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.AbsCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * The restore step of sub-events, on the "partevent" node.
 */
public class SubEventRestoreStep extends SyncStep<SubEventRestoreResponse> {
	public SubEventRestoreStep(Task task, Context context, String currentUser) {
		// Passing false picks buildRestoreRequest, the /restore path and handleRestoreResponse.
		// Progress starts at ONGOING_SE_CHECKSUM_PRE, the same start as the sub-event backup.
		super(task, context, currentUser, EventChecksumRequest.NODE_SUB_EVENT, false, AbsCalendarTask.ONGOING_SE_CHECKSUM_PRE,
				new SubEventChecksumBuilder(context, task), new SubEventSyncRequestBuilder(context, task),
				new SubEventSyncResponseHandler(context, task));
	}

	@Override
	protected SubEventRestoreResponse parse(String json) {
		// The context is passed with the JSON text, as for main event restore.
		return new SubEventRestoreResponse(context, json);
	}
}
