/*
 * Walks every local calendar and reports progress for each row. It adds one checksum per calendar
 * to a request keyed by local id and server id, then appends the stored version number. The task
 * is polled before each row, so a cancel stops early and leaves a partial request.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.util.List;

import org.json.JSONException;

/**
 * Builds the checksum request for the calendars ("calendar" node). Only the fields that a restore
 * keeps as they were go into the checksum.
 */
public class CalendarChecksumBuilder implements ChecksumBuilder {
	/**
	 * Shared with CalendarSyncRequestBuilder so that both read the same node of the checksum
	 * reply.
	 */
	public static final String NODE = "calendar";

	private CalendarDao dao;
	private Context context;
	private Task superTask;

	public CalendarChecksumBuilder(Context context, Task task) {
		this.context = context;
		this.dao = new CalendarDaoImpl(context);
		this.superTask = task;
	}

	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException {
		EventChecksumRequest checksum = new EventChecksumRequest();
		List<Calendar> calendars = dao.queryCalendars();
		// A null list from the store is treated as empty, which gives a request with only the
		// version entry.
		int total = calendars == null ? 0 : calendars.size();
		for (int cur = 0; cur < total && !superTask.isCancelled(); cur++) {
			stepProgressListener.onStepProgress(cur, total, null);
			Calendar c = calendars.get(cur);
			// Null parts are concatenated as the text "null". For example, name "Work", display
			// "Work", account "a" and timezone "UTC" give
			// "name:Workdisplay:Workaccount:atimezone:UTC".
			String code = "name:" + c.getName() + "display:" + c.getDisplayName() + "account:"
					+ c.getAccountName() + "timezone:" + c.getCalendarTimezone();
			checksum.addChecksum(NODE, c.get_id(), c.getSid(), checksumOf(code));
		}
		checksum.addVersionChecksum(SettingTools.readInt(context, "version", 0));
		return checksum;
	}

	/**
	 * Adler-32 followed by CRC-32 of the UTF-8 bytes, as decimal text, as for sub-events.
	 */
	static String checksumOf(String text) {
		String[] checksum = ChecksumUtil.computeChecksum(text);
		// The two parts are joined without a separator.
		return checksum[0] + checksum[1];
	}
}
