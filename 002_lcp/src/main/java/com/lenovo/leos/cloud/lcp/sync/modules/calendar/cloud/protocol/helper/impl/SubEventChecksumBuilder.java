/*
 * Builds a checksum request that covers only calendar events with a non-empty original id, plus
 * the calendar version kept in settings. buildChecksumRequest walks every event the DAO returns,
 * hashes each qualifying one through buildSubEventChecksumCode, and records its local id, server
 * id and hash in the request. Positive server ids are also cached in TaskCache against the local
 * id, where the sub-event request builder and response handler look them up. Each hash covers the
 * parent event's server id and start time, the event's own fields, and sorted attendee and
 * reminder strings.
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
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class SubEventChecksumBuilder implements ChecksumBuilder{

	private Context context;
	private CalendarDao dao;
	private Task superTask;
	/**
	 * total and cur hold the progress count for the current buildChecksumRequest pass; cur is
	 * reset to 0 there.
	 */
	private int total;
	private int cur;
	private CalendarDao calendarDao;
	
	public SubEventChecksumBuilder(Context context, Task task) {
		this.context = context;
		dao = new CalendarDaoImpl(this.context);
		this.superTask = task;
		this.calendarDao = new CalendarDaoImpl(context);
	}
	
	/**
	 * The listener must be non-null whenever the DAO returns events, since it is called once per
	 * event. A cancelled task ends the loop early, but the request is still returned with the
	 * entries added so far and the version entry.
	 */
	public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws JSONException {
		EventChecksumRequest checksum = new EventChecksumRequest();
		List<Event> eventList = dao.queryEvents();
		if(eventList != null && eventList.size() > 0) {
			total = eventList.size();
			cur = 0;
			for (Event event : eventList) {
				// Progress is reported before filtering, so skipped events still advance the
				// counter; reported values run from 0 to total-1.
				stepProgressListener.onStepProgress(cur++ , total, null);
				// Events with no original id are left out of this request entirely.
				if (TextUtils.isEmpty(event.getOriginalId())) {
					continue;
				}
				if (superTask.isCancelled()) {
					break;
				}
				String eventChecksumCode = buildSubEventChecksumCode(event);
				checksum.addSubEventChecksum(event.get_id(), event.getSid(), eventChecksumCode);
				// Only positive server ids are cached; an event with a null or zero sid still gets
				// a request entry but no TaskCache mapping.
				if (event != null && event.getSid() != null
						&& event.getSid() > 0) {
					TaskCache.putEventCid(event.getSid(), event.get_id());
				}
			}
		} else {
			checksum.getSubEventNode();
		}
		if (!checksum.hasExistSubEventNode()) {
			checksum.getSubEventChecksumSize();
		}
		int calendarVersion = SettingTools.readInt(context, "version", 0);
		checksum.addVersionChecksum(calendarVersion);
		return checksum;
	}

	/**
	 * The original id must parse as a long, or parseLong throws. If queryEventById finds no
	 * parent, the parent start time is left empty.
	 */
	private String buildSubEventChecksumCode(Event event) {
		StringBuilder strb = new StringBuilder();

		// The parent is looked up twice by the same parsed original id: in the private database
		// for its server id under the current user, and in the calendar for its start time. With
		// both in the string, the sub-event's hash changes when the parent gets a server id or its
		// start moves.
		Long src_sid = PrivateDBHelper.getEventSID(context, LSFUtil.getUserName(context), Long.parseLong(event
				.getOriginalId()));

		Event srcEvent = calendarDao.queryEventById(Long.parseLong(event
				.getOriginalId()));
		strb.append("srcid:" + (src_sid == null ? "" : src_sid));
		strb.append("srctime:" + (srcEvent == null || srcEvent.getDtStart() == null ? "" : srcEvent.getDtStart()));
		
		strb.append("title:" + (event.getTitle()==null?"" : event.getTitle()));
		strb.append("location:" + (event.getEventLocation()==null ? "" : event.getEventLocation()));
		strb.append("desc:" + (event.getDescription()==null?"" : event.getDescription()));
		strb.append("start:" + (event.getDtStart()==null? "" : event.getDtStart()));
		strb.append("end:" + (event.getDtEnd()==null ? "" :event.getDtEnd()));
		strb.append("duration:" + (event.getDuration() == null ? "" : event.getDuration()));
		// Null defaults differ by field: access_level and availability fall back to 0,
		// has_attendee_data and eventStatus to 1, so a null eventStatus and an eventStatus of 1
		// both write eventStatus:1 and hash the same.
		strb.append("access_level:" + (event.getAccessLevel()==null ? 0 : event.getAccessLevel()));
		strb.append("availability:" + (event.getAvailability()==null? 0 : event.getAvailability()));
		strb.append("has_attendee_data:" + (event.getHasAttendeeData() == null ? 1 : event.getHasAttendeeData()));
		strb.append("eventStatus:" + (event.getEventStatus() == null ? 1 : event.getEventStatus()));
		strb.append("organizer:" + (event.getOrganizer()==null? "" : event.getOrganizer()));
		
		List<Attendee> array = event.getAttendees();
		// A null attendee list appends nothing, while an empty one appends attend:[], so the two
		// give different hashes.
		if (array != null) {
			strb.append(getAttendCheckSumString(array));
		}
		List<Reminder> reminders = event.getReminders();
		if (reminders != null) {
			strb.append(getAlertCheckSumString(reminders));
		}
		
		
		byte[] bytes ;
		try {
			bytes = strb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = strb.toString().getBytes();
		}
		// The Adler-32 value is followed directly by the CRC-32 value, with no separator, both
		// over the same bytes.
		return new StringBuilder().append(ChecksumUtil.adler32(bytes)).append(ChecksumUtil.crc32(bytes)).toString();
	}
	
	/**
	 * Each attendee becomes one string of five tagged fields, with nulls written as empty; sorting
	 * makes the result independent of stored attendee order.
	 */
	private String getAttendCheckSumString(List<Attendee> array) {
		List<String> list = new ArrayList<String>();
		String attend="";
		for(Attendee attendee : array) {
			attend="n:" + (attendee.getAttendeeName() == null ? "" : attendee.getAttendeeName()) 
					+ "e:" + (attendee.getAttendeeEmail() == null ? "" : attendee.getAttendeeEmail())
					+ "s:" + (attendee.getAttendeeStatus() == null ? "" : attendee.getAttendeeStatus())
					+ "r:" + (attendee.getAttendeeRelationship() == null ? "" : attendee.getAttendeeRelationship())
					+ "t:" + (attendee.getAttendeeType() == null ? "" : attendee.getAttendeeType());

			list.add(attend);
		}
		//排序
		Collections.sort(list);
		return "attend:" + list.toString();
	}
	
	/**
	 * Example: reminders of 10 and 5 minutes, both method 1, give min:10mth:1 and min:5mth:1;
	 * string order puts 10 first because 1 sorts before 5, yielding alert:[min:10mth:1,
	 * min:5mth:1].
	 */
	private String getAlertCheckSumString(List<Reminder> array) {
		List<String> list = new ArrayList<String>();
		String alert="";
		for(Reminder reminder : array) {
			alert="min:" + (reminder.getMinute() == null ? "" : reminder.getMinute())
					+ "mth:" + (reminder.getMethod() == null ? "" : reminder.getMethod());
			list.add(alert);
		}
		//排序
		Collections.sort(list);
		return "alert:" + list.toString();
	}
}
