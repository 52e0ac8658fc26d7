/*
 * Reads a restore reply into Event objects and hands them one by one to a visitor, which can stop
 * the walk by returning false. Each item is parsed field by field. Ids that came from the server
 * are turned back into local ids through the per-user id store, using the user name read once at
 * construction. So the mappings for the calendar and for any parent event have to be recorded
 * before the reply is parsed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed restore reply: the events asked for, under "data". The calendar's and parent's sids are
 * turned into the local ids they map to.
 */
public class MainEventRestoreResponse extends BaseCalendarProtocol {
	/**
	 * Return false to stop the walk; the items after it are not parsed.
	 */
	public interface EventRestoreVisitor {
		boolean onVisit(Event event);
	}

	protected Context context;
	protected String currentUser;

	public MainEventRestoreResponse(Context context, String bodyString) {
		super(bodyString);
		this.context = context;
		// Read once here; every id lookup in parse uses this value.
		this.currentUser = LSFUtil.getUserName(context);
	}

	public void tranverseResponse(EventRestoreVisitor visitor) {
		JSONArray data = root.optJSONArray(KEY_DATA);
		// A missing or non-array "data" gives no visits; entries that are not objects are skipped
		// and do not stop the walk.
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			if (item != null && !visitor.onVisit(parse(item))) {
				break;
			}
		}
	}

	/**
	 * Unlike JSONObject.optInt, keeps an absent key apart from zero: {"allDay":1} gives 1, {}
	 * gives null, while a present non-numeric value still gives 0.
	 */
	private static Integer optInt(JSONObject json, String key) {
		return json.has(key) ? Integer.valueOf(json.optInt(key)) : null;
	}

	protected Event parse(JSONObject json) {
		Event e = new Event();
		e.setSid(optLong(json, KEY_SID));
		Long calendarSid = optLong(json, "calendar_sid");
		e.setCalendarId(calendarSid == null ? null
				: PrivateDBHelper.getCalendarCID(context, currentUser, calendarSid));
		// Only sub-events carry src_sid; the parent's local id is stored as text in originalId, or
		// as null when the lookup gives none.
		Long srcSid = optLong(json, "src_sid");
		if (srcSid != null) {
			Long parentId = PrivateDBHelper.getEventCID(context, currentUser, srcSid);
			e.setOriginalId(parentId == null ? null : String.valueOf(parentId));
			e.setSrc_sid(srcSid);
			e.setSrc_time(json.optString("src_time", null));
		}
		e.setTitle(json.optString("title", null));
		e.setEventLocation(json.optString("eventLocation", null));
		e.setDescription(json.optString("description", null));
		e.setOrganizer(json.optString("organizer", null));
		e.setEventColor(optInt(json, "eventColor"));
		e.setDtStart(optLong(json, "dtstart"));
		e.setDtEnd(optLong(json, "dtend"));
		e.setEventTimezone(json.optString("eventTimezone", null));
		e.setEventEndTimezone(json.optString("eventEndTimezone", null));
		e.setDuration(json.optString("duration", null));
		e.setAllDay(optInt(json, "allDay"));
		e.setrRule(json.optString("rrule", null));
		e.setrDate(json.optString("rdate", null));
		e.setExRule(json.optString("exrule", null));
		e.setExDate(json.optString("exdate", null));
		e.setOriginalInstanceTime(json.optString("originalInstanceTime", null));
		e.setOriginalAllDay(optInt(json, "originalAllDay"));
		e.setAccessLevel(optInt(json, "accessLevel"));
		e.setAvailability(optInt(json, "availability"));
		e.setGuestsCanModify(optInt(json, "guestsCanModify"));
		e.setGuestsCanInviteOthers(optInt(json, "guestsCanInviteOthers"));
		e.setGuestsCanSeeGuests(optInt(json, "guestsCanSeeGuests"));
		e.setEventStatus(optInt(json, "eventStatus"));
		e.setHasAttendeeData(optInt(json, "hasAttendeeData"));
		// Both lists are always set, and empty when the key is absent, so callers need not test
		// them for null.
		List<Reminder> reminders = new ArrayList<Reminder>();
		JSONArray array = json.optJSONArray("reminders");
		for (int i = 0; array != null && i < array.length(); i++) {
			reminders.add(Reminder.parse(array.optJSONObject(i)));
		}
		e.setReminders(reminders);
		List<Attendee> attendees = new ArrayList<Attendee>();
		array = json.optJSONArray("attendees");
		for (int i = 0; array != null && i < array.length(); i++) {
			attendees.add(Attendee.parse(array.optJSONObject(i)));
		}
		e.setAttendees(attendees);
		return e;
	}
}
