/*
 * Builds the event part of a backup: new, changed and deleted events go into the "add", "update"
 * and "delete" arrays. toJson flattens one event with its reminders and attendees, and it names
 * the event's calendar by the sid stored for the current user. That user is read once, at
 * construction, and is used for every event added later.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup body for events: "add" (new events with their cid), "update" (changed events with their
 * sid) and "delete" (sids). An event names its calendar by the calendar's sid.
 */
public class MainEventBackupRequest extends BaseCalendarProtocol {
	protected Context context;
	protected String currentUser;

	public MainEventBackupRequest(Context context) {
		this.context = context;
		// Read once, so a request built before an account switch keeps looking up calendar sids
		// for the earlier user.
		this.currentUser = LSFUtil.getUserName(context);
	}

	public void addEvent(Event event) throws JSONException {
		array("add").put(toJson(event));
	}

	public void modifyEvent(Long sid, Event event) throws JSONException {
		// The sid is added after toJson, so an update entry carries both the cid and the sid.
		array("update").put(toJson(event).put(KEY_SID, sid));
	}

	public void deleteEvent(Long sid) throws JSONException {
		array("delete").put(new JSONObject().put(KEY_SID, sid));
	}

	/**
	 * Protected, so a subclass can change the event's shape; null fields are left out, because
	 * org.json drops keys put with null.
	 */
	protected JSONObject toJson(Event e) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_CID, e.get_id());
		// The local calendar id is turned into the server sid through PrivateDBHelper for the user
		// read at construction.
		json.put("calendar_sid", PrivateDBHelper.getCalendarSID(context, currentUser, e.getCalendarId()));
		json.put("title", e.getTitle());
		json.put("eventLocation", e.getEventLocation());
		json.put("description", e.getDescription());
		json.put("organizer", e.getOrganizer());
		json.put("eventColor", e.getEventColor());
		json.put("dtstart", e.getDtStart());
		json.put("dtend", e.getDtEnd());
		json.put("eventTimezone", e.getEventTimezone());
		json.put("eventEndTimezone", e.getEventEndTimezone());
		json.put("duration", e.getDuration());
		json.put("allDay", e.getAllDay());
		json.put("rrule", e.getrRule());
		json.put("rdate", e.getrDate());
		json.put("exrule", e.getExRule());
		json.put("exdate", e.getExDate());
		json.put("originalInstanceTime", e.getOriginalInstanceTime());
		json.put("originalAllDay", e.getOriginalAllDay());
		json.put("accessLevel", e.getAccessLevel());
		json.put("availability", e.getAvailability());
		json.put("guestsCanModify", e.getGuestsCanModify());
		json.put("guestsCanInviteOthers", e.getGuestsCanInviteOthers());
		json.put("guestsCanSeeGuests", e.getGuestsCanSeeGuests());
		json.put("eventStatus", e.getEventStatus());
		json.put("hasAttendeeData", e.getHasAttendeeData());
		JSONArray reminders = new JSONArray();
		// A null reminder list gives an empty "reminders" array rather than a missing key;
		// attendees below follow the same rule.
		for (int i = 0; e.getReminders() != null && i < e.getReminders().size(); i++) {
			Reminder r = e.getReminders().get(i);
			// Each reminder carries its own cid and the event id it belongs to, beside the method
			// and the minutes.
			reminders.put(new JSONObject().put("cid", r.get_id()).put("event_id", r.getEventId())
					.put("method", r.getMethod()).put("minutes", r.getMinute()));
		}
		json.put("reminders", reminders);
		JSONArray attendees = new JSONArray();
		for (int i = 0; e.getAttendees() != null && i < e.getAttendees().size(); i++) {
			Attendee a = e.getAttendees().get(i);
			// An attendee's fields are sent under short keys: name, email, status, relationship
			// and type.
			attendees.put(new JSONObject().put("cid", a.get_id()).put("name", a.getAttendeeName())
					.put("email", a.getAttendeeEmail()).put("status", a.getAttendeeStatus())
					.put("relationship", a.getAttendeeRelationship()).put("type", a.getAttendeeType()));
		}
		json.put("attendees", attendees);
		return json;
	}
}
