/*
 * Value holder for one attendee, with a JSON parser and a debug string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import org.json.JSONObject;

public class Attendee {
	private Long _id;
	private Long eventId;
	private String attendeeName;
	private String attendeeEmail;
	/**
	 * The three Integer codes are stored as given; nothing here checks their range.
	 */
	private Integer attendeeStatus;
	private Integer attendeeType;
	private Integer attendeeRelationship;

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

	public String getAttendeeName() {
		return attendeeName;
	}

	public void setAttendeeName(String attendeeName) {
		this.attendeeName = attendeeName;
	}

	public String getAttendeeEmail() {
		return attendeeEmail;
	}

	public void setAttendeeEmail(String attendeeEmail) {
		this.attendeeEmail = attendeeEmail;
	}

	public Integer getAttendeeStatus() {
		return attendeeStatus;
	}

	public void setAttendeeStatus(Integer attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}

	public Integer getAttendeeRelationship() {
		return attendeeRelationship;
	}

	public void setAttendeeRelationship(Integer attendeeRelationship) {
		this.attendeeRelationship = attendeeRelationship;
	}
	
	public Integer getAttendeeType() {
		return attendeeType;
	}

	public void setAttendeeType(Integer attendeeType) {
		this.attendeeType = attendeeType;
	}
	

	/**
	 * Returns null for a null object. The "cid" key fills _id, and optLong, optInt and optString
	 * give 0 or "" for missing keys, so {"status":1} yields _id 0, name "", email "", status 1,
	 * relationship 0 and type 0. eventId is never read from the JSON and stays null until
	 * setEventId is called.
	 */
	public static Attendee parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		Attendee attendee = new Attendee();
		attendee._id = json.optLong("cid");
		attendee.attendeeName = json.optString("name");
		attendee.attendeeEmail = json.optString("email");
		attendee.attendeeStatus = json.optInt("status");
		attendee.attendeeRelationship = json.optInt("relationship");
		attendee.attendeeType = json.optInt("type");

		return attendee;
	}

	/**
	 * Nulls print as "null", so an Attendee fresh from parse shows eventId=null beside zeros for
	 * the integer keys the JSON lacked.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Attendee [_id=");
		builder.append(_id);
		builder.append(", eventId=");
		builder.append(eventId);
		builder.append(", attendeeName=");
		builder.append(attendeeName);
		builder.append(", attendeeEmail=");
		builder.append(attendeeEmail);
		builder.append(", attendeeStatus=");
		builder.append(attendeeStatus);
		builder.append(", attendeeType=");
		builder.append(attendeeType);
		builder.append(", attendeeRelationship=");
		builder.append(attendeeRelationship);
		builder.append("]");
		return builder.toString();
	}

}
