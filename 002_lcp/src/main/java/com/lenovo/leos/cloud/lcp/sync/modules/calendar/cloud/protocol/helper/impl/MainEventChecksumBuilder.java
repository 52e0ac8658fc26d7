/*
 * Computes a checksum for each main event in the local store and collects them, with the stored
 * version, into one request for the "event" node. While walking, it records each server id it
 * meets, with its local id, in TaskCache. MainEventSyncResponseHandler later reads TaskCache to
 * find the local row for a server id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Builds the checksum request for main events ("event" node): the events without an original id.
 * The calendar goes in by its sid, so the checksum is the same on every device.
 */
public class MainEventChecksumBuilder implements ChecksumBuilder {
	public static final String NODE = "event";

	private Context context;
	private CalendarDao dao;
	private Task superTask;

	public MainEventChecksumBuilder(Context context, Task task) {
		this.context = context;
		this.dao = new CalendarDaoImpl(context);
		this.superTask = task;
	}

	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException {
		EventChecksumRequest checksum = new EventChecksumRequest();
		List<Event> events = dao.queryEvents();
		int total = events == null ? 0 : events.size();
		// Progress counts every event, sub-events included, although only main events get a
		// checksum.
		for (int cur = 0; cur < total && !superTask.isCancelled(); cur++) {
			stepProgressListener.onStepProgress(cur, total, null);
			Event event = events.get(cur);
			if (!TextUtils.isEmpty(event.getOriginalId())) {
				continue;
			}
			checksum.addChecksum(NODE, event.get_id(), event.getSid(), buildEventChecksumCode(event));
			// Events with a null or non-positive sid are not cached.
			if (event.getSid() != null && event.getSid() > 0) {
				TaskCache.putEventCid(event.getSid(), event.get_id());
			}
		}
		checksum.addVersionChecksum(SettingTools.readInt(context, "version", 0));
		return checksum;
	}

	private String buildEventChecksumCode(Event event) {
		StringBuilder strb = new StringBuilder();
		// The calendar enters by its server id, so moving an event to another calendar, or
		// remapping its calendar, changes the checksum.
		strb.append("calsid:" + PrivateDBHelper.getCalendarSID(context, LSFUtil.getUserName(context), event.getCalendarId()));
		strb.append("title:" + (event.getTitle() == null ? "" : event.getTitle()));
		strb.append("location:" + (event.getEventLocation() == null ? "" : event.getEventLocation()));
		strb.append("desc:" + (event.getDescription() == null ? "" : event.getDescription()));
		// Null start, all-day and timezone values are not replaced and appear as "null", unlike
		// title or location, which become empty.
		strb.append("start:" + event.getDtStart());
		strb.append("end:" + (event.getDtEnd() == null ? "" : event.getDtEnd()));
		strb.append("duration:" + (event.getDuration() == null ? "" : event.getDuration()));
		strb.append("rrule:" + (event.getrRule() == null ? "" : event.getrRule()));
		strb.append("allday:" + event.getAllDay());
		strb.append("timezone:" + event.getEventTimezone());
		// A missing access level or availability counts as 0 and a missing status as 1, so a null
		// and that default give the same checksum.
		strb.append("access_level:" + (event.getAccessLevel() == null ? 0 : event.getAccessLevel()));
		strb.append("availability:" + (event.getAvailability() == null ? 0 : event.getAvailability()));
		strb.append("eventStatus:" + (event.getEventStatus() == null ? 1 : event.getEventStatus()));
		strb.append("organizer:" + (event.getOrganizer() == null ? "" : event.getOrganizer()));
		List<String> list = new ArrayList<String>();
		for (int i = 0; event.getAttendees() != null && i < event.getAttendees().size(); i++) {
			Attendee a = event.getAttendees().get(i);
			list.add("n:" + (a.getAttendeeName() == null ? "" : a.getAttendeeName()) + "e:"
					+ (a.getAttendeeEmail() == null ? "" : a.getAttendeeEmail()) + "s:" + a.getAttendeeStatus()
					+ "r:" + a.getAttendeeRelationship() + "t:" + a.getAttendeeType());
		}
		// Sorting keeps the checksum independent of the order in which the store returns
		// attendees.
		Collections.sort(list);
		// List.toString writes the entries as "[a, b]". For example, one reminder of 10 minutes
		// with method 1 later gives "alert:[min:10mth:1]".
		strb.append("attend:" + list);
		// The list is reused for reminders, so it has to be emptied first.
		list.clear();
		for (int i = 0; event.getReminders() != null && i < event.getReminders().size(); i++) {
			Reminder r = event.getReminders().get(i);
			list.add("min:" + r.getMinute() + "mth:" + r.getMethod());
		}
		Collections.sort(list);
		strb.append("alert:" + list);
		return CalendarChecksumBuilder.checksumOf(strb.toString());
	}
}
