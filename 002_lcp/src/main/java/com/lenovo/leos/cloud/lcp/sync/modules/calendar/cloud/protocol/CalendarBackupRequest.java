/*
 * Builds the calendar part of a backup: each call appends one entry to the "add", "update" or
 * "delete" array, creating that array on first use.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup body for calendars: "add" (with cid), "update" (with sid) and "delete" (sids).
 */
public class CalendarBackupRequest extends BaseCalendarProtocol {
	public void addCalendar(Calendar calendar) throws JSONException {
		// With no calls, the request holds none of the three keys and hasData stays false.
		array("add").put(toJson(calendar));
	}

	public void modifyCalendar(Long sid, Calendar calendar) throws JSONException {
		// The sid is added after toJson, so an update entry carries both the cid and the sid.
		array("update").put(toJson(calendar).put(KEY_SID, sid));
	}

	public void deleteCalendar(Long sid) throws JSONException {
		array("delete").put(new JSONObject().put(KEY_SID, sid));
	}

	private JSONObject toJson(Calendar c) throws JSONException {
		// org.json drops a key whose value is null, so missing calendar fields are absent from the
		// entry rather than sent as null.
		return new JSONObject().put(KEY_CID, c.get_id()).put("name", c.getName())
				.put("calendar_displayName", c.getDisplayName()).put("account_name", c.getAccountName())
				.put("account_type", c.getAccountType()).put("calendar_color", c.getCalendarColor())
				.put("calendar_access_level", c.getCalendarAccessLevel()).put("ownerAccount", c.getOwnerAccount())
				.put("visible", c.getVisible()).put("maxReminders", c.getMaxReminder())
				.put("calendar_timezone", c.getCalendarTimezone());
	}
}
