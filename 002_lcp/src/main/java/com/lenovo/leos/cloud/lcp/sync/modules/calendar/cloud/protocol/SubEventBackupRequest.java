package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup body for sub-events (exceptions of a recurring event): as for events, plus the parent's
 * sid (src_sid) and start time (src_time).
 */
public class SubEventBackupRequest extends MainEventBackupRequest {
	public SubEventBackupRequest(Context context) {
		super(context);
	}

	@Override
	protected JSONObject toJson(Event e) throws JSONException {
		// The original id must be numeric text. A null or non-numeric value throws
		// NumberFormatException.
		Long parentId = Long.valueOf(e.getOriginalId());
		Event parent = new CalendarDaoImpl(context).queryEventById(parentId);
		// src_time is the parent's start, or null when the parent is no longer stored locally. put
		// with a null value leaves the key out.
		return super.toJson(e).put("src_sid", PrivateDBHelper.getEventSID(context, currentUser, parentId))
				.put("src_time", parent == null ? null : parent.getDtStart());
	}
}
