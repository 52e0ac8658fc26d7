/*
 * Runs the checksum, send and apply flow of SyncStep in the restore direction for main events,
 * sharing its node, helpers and progress states with MainEventBackupStep. parse builds the
 * MainEventRestoreResponse from both the step's context and the reply text, and handleResult then
 * applies it through handleRestoreResponse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.AbsCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * The restore step of main events, on the "event" node.
 */
public class MainEventRestoreStep extends SyncStep<MainEventRestoreResponse> {
	public MainEventRestoreStep(Task task, Context context, String currentUser) {
		// Passing false selects the restore request, the /restore path and handleRestoreResponse.
		// Progress runs from ONGOING_ME_CHECKSUM_PRE up to four above it.
		super(task, context, currentUser, MainEventChecksumBuilder.NODE, false, AbsCalendarTask.ONGOING_ME_CHECKSUM_PRE,
				new MainEventChecksumBuilder(context, task), new MainEventSyncRequestBuilder(context, task),
				new MainEventSyncResponseHandler(context, task));
	}

	@Override
	protected MainEventRestoreResponse parse(String json) {
		// Unlike the backup responses, this one is given the context along with the text.
		return new MainEventRestoreResponse(context, json);
	}
}
