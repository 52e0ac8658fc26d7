/*
 * Parses a restore reply and hands each calendar under "data" to a visitor, which can stop the
 * walk early.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed restore reply: the calendars asked for, under "data", each with its sid.
 */
public class CalendarRestoreResponse extends BaseCalendarProtocol {
	public interface CalendarRestoreVisitor {
		/**
		 * Returning false stops the walk; later calendars are not visited.
		 */
		boolean onVisit(Calendar calendar);
	}

	public CalendarRestoreResponse(String bodyString) {
		super(bodyString);
	}

	public void tranverseResponse(CalendarRestoreVisitor visitor) {
		// A reply without "data" visits nothing.
		JSONArray data = root.optJSONArray(KEY_DATA);
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject json = data.optJSONObject(i);
			// Entries that are not objects are skipped without stopping the walk.
			if (json == null) {
				continue;
			}
			Calendar c = new Calendar();
			c.setSid(optLong(json, KEY_SID));
			c.setName(json.optString("name", null));
			c.setDisplayName(json.optString("calendar_displayName", null));
			c.setAccountName(json.optString("account_name", null));
			c.setAccountType(json.optString("account_type", null));
			// The has check keeps a missing number null instead of 0; likewise, optString with a
			// null default leaves a missing string null.
			c.setCalendarColor(json.has("calendar_color") ? json.optInt("calendar_color") : null);
			c.setCalendarAccessLevel(json.has("calendar_access_level") ? json.optInt("calendar_access_level") : null);
			c.setOwnerAccount(json.optString("ownerAccount", null));
			c.setVisible(json.has("visible") ? json.optInt("visible") : null);
			c.setMaxReminder(json.has("maxReminders") ? json.optInt("maxReminders") : null);
			c.setCalendarTimezone(json.optString("calendar_timezone", null));
			if (!visitor.onVisit(c)) {
				break;
			}
		}
	}
}
