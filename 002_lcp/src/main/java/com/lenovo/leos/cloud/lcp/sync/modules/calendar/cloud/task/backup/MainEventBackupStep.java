/*
 * Runs the checksum, send and apply flow of SyncStep in the backup direction for main events, on
 * the node named by MainEventChecksumBuilder.NODE. Its checksum, request and response helpers are
 * built here from the same task and context. parse wraps the reply text of the backup POST in a
 * MainEventBackupResponse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.AbsCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * The backup step of main events, on the "event" node.
 */
public class MainEventBackupStep extends SyncStep<MainEventBackupResponse> {
	public MainEventBackupStep(Task task, Context context, String currentUser) {
		// Passing true picks buildBackupRequest, the /backup path and handleBackupResponse.
		// Progress starts at ONGOING_ME_CHECKSUM_PRE and climbs by one per stage, up to four above
		// it.
		super(task, context, currentUser, MainEventChecksumBuilder.NODE, true, AbsCalendarTask.ONGOING_ME_CHECKSUM_PRE,
				new MainEventChecksumBuilder(context, task), new MainEventSyncRequestBuilder(context, task),
				new MainEventSyncResponseHandler(context, task));
	}

	@Override
	protected MainEventBackupResponse parse(String json) {
		// Called from doAction with the body of the POST to the event node's backup path.
		return new MainEventBackupResponse(json);
	}
}
