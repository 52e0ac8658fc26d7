/*
 * Runs the checksum, send and apply flow of SyncStep in the restore direction for calendars, with
 * the same node, helpers and first progress state as the calendar backup step. parse turns the
 * reply to the restore POST into a CalendarRestoreResponse, which handleResult passes to
 * handleRestoreResponse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.AbsCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SyncStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * The restore step of calendars, on the "calendar" node.
 */
public class CalendarRestoreStep extends SyncStep<CalendarRestoreResponse> {
	public CalendarRestoreStep(Task task, Context context, String currentUser) {
		// Passing false picks buildRestoreRequest, the /restore path and handleRestoreResponse,
		// and makes doCheckSum test emptiness for the restore direction.
		super(task, context, currentUser, CalendarChecksumBuilder.NODE, false, AbsCalendarTask.ONGOING_C_CHECKSUM_PRE,
				new CalendarChecksumBuilder(context, task), new CalendarSyncRequestBuilder(context, task),
				new CalendarSyncResponseHandler(context, task));
	}

	@Override
	protected CalendarRestoreResponse parse(String json) {
		// The reply text from the POST to calendar/api/ plus the node plus /restore.
		return new CalendarRestoreResponse(json);
	}
}
