/*
 * Value holder for one reminder, with a JSON parser and a debug string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import org.json.JSONObject;

public class Reminder {
	private Long _id;
	private Long eventId;
	private Integer minute;
	private Integer method;
	
	public Long get_id() {
		return _id;
	}
	public void set_id(Long _id) {
		this._id = _id;
	}
	
	
	public Long getEventId() {
		return eventId;
	}
	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}
	public Integer getMinute() {
		return minute;
	}
	public void setMinute(Integer minute) {
		this.minute = minute;
	}
	public Integer getMethod() {
		return method;
	}
	public void setMethod(Integer method) {
		this.method = method;
	}
	
	/**
	 * Returns null for a null object. "cid" fills _id, "event_id" fills eventId and "minutes"
	 * fills minute; any missing key gives 0, so {"minutes":15} yields _id 0, eventId 0, method 0
	 * and minute 15.
	 */
	public static Reminder parse(JSONObject json){
		if (json != null) {
			Reminder reminder = new Reminder();
			reminder._id = json.optLong("cid");
			reminder.eventId = json.optLong("event_id");
			reminder.method = json.optInt("method");
			reminder.minute = json.optInt("minutes");
			return reminder;
		}
		return null;
	}
	/**
	 * Prints nulls as "null", for example on a Reminder built with the constructor and never
	 * filled.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Reminder [_id=");
		builder.append(_id);
		builder.append(", eventId=");
		builder.append(eventId);
		builder.append(", minute=");
		builder.append(minute);
		builder.append(", method=");
		builder.append(method);
		builder.append("]");
		return builder.toString();
	}
	
}
