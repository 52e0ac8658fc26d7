/*
 * Mutable holder for one calendar event: scalar columns as boxed Longs, Integers and Strings, its
 * reminders and attendees as lists, plus sid, src_sid and src_time. No method validates or
 * converts anything; each setter stores the value it gets and each getter returns it, so an unset
 * field reads back as null, apart from duration, which starts as an empty string. toString prints
 * every field in declaration order, nesting the two lists through their own toString.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import java.util.List;

public class Event {
	/**
	 * Boxed types let null stand for a value never set; assigning a null from a getter to an int
	 * or long throws NullPointerException on unboxing.
	 */
	private Long _id;
	private Long calendarId;
	private String title;
	private String eventLocation;
	private String description;
	private String organizer;
	private Integer eventColor;
	/**
	 * Both times are stored as given; nothing here compares dtEnd with dtStart or requires either
	 * to be set.
	 */
	private Long dtStart;
	private Long dtEnd;
	private String eventTimezone;
	private String eventEndTimezone;
	/**
	 * Starts as "" rather than null, so getDuration returns an empty string for an event whose
	 * duration was never set and toString prints "duration=" with nothing after it.
	 */
	private String duration = "";
	private Integer allDay;
	/**
	 * rRule, rDate, exRule and exDate are held as raw text and never parsed or checked in this
	 * class.
	 */
	private String rRule;
	private String rDate;
	private String exRule;
	private String exDate;
	/**
	 * originalId is a String while _id is a Long, so comparing the two needs a conversion.
	 */
	private String originalId;
	private String originalSyncId;
	private String originalInstanceTime;
	private Integer originalAllDay;
	private Integer accessLevel;
	private Integer availability;
	private Integer guestsCanModify;
	private Integer guestsCanInviteOthers;
	private Integer guestsCanSeeGuests;
	private Integer eventStatus;
	private Integer hasAttendeeData;
	/**
	 * Both lists are kept by reference: the setters store the caller's list and the getters return
	 * that same object, so changes through either side show up in this Event.
	 */
	private List<Reminder> reminders;
	private List<Attendee> attendees;
	/**
	 * This class keeps nothing that ties sid, src_sid or src_time to _id or to each other.
	 */
	private Long sid;
	private Long src_sid;
	private String src_time;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Long getSid() {
		return sid;
	}

	public void setSid(Long sid) {
		this.sid = sid;
	}

	public Long getSrc_sid() {
		return src_sid;
	}

	public void setSrc_sid(Long src_sid) {
		this.src_sid = src_sid;
	}

	/**
	 * Independent of the attendees list; setting one never updates the other.
	 */
	public Integer getHasAttendeeData() {
		return hasAttendeeData;
	}

	public void setHasAttendeeData(Integer hasAttendeeData) {
		this.hasAttendeeData = hasAttendeeData;
	}

	public String getSrc_time() {
		return src_time;
	}

	public void setSrc_time(String src_time) {
		this.src_time = src_time;
	}

	public Long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(Long calendarId) {
		this.calendarId = calendarId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEventLocation() {
		return eventLocation;
	}

	public void setEventLocation(String eventLocation) {
		this.eventLocation = eventLocation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public Integer getEventColor() {
		return eventColor;
	}

	public void setEventColor(Integer eventColor) {
		this.eventColor = eventColor;
	}

	public Long getDtStart() {
		return dtStart;
	}

	public void setDtStart(Long dtStart) {
		this.dtStart = dtStart;
	}

	public Long getDtEnd() {
		return dtEnd;
	}

	public void setDtEnd(Long dtEnd) {
		this.dtEnd = dtEnd;
	}

	public String getEventTimezone() {
		return eventTimezone;
	}

	public void setEventTimezone(String eventTimezone) {
		this.eventTimezone = eventTimezone;
	}

	public String getEventEndTimezone() {
		return eventEndTimezone;
	}

	public void setEventEndTimezone(String eventEndTimezone) {
		this.eventEndTimezone = eventEndTimezone;
	}

	public String getDuration() {
		return duration;
	}

	/**
	 * Accepts null, which replaces the empty-string default, after which getDuration returns null.
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	public Integer getAllDay() {
		return allDay;
	}

	public void setAllDay(Integer allDay) {
		this.allDay = allDay;
	}

	public String getrRule() {
		return rRule;
	}

	public void setrRule(String rRule) {
		this.rRule = rRule;
	}

	public String getrDate() {
		return rDate;
	}

	public void setrDate(String rDate) {
		this.rDate = rDate;
	}

	public String getExRule() {
		return exRule;
	}

	public void setExRule(String exRule) {
		this.exRule = exRule;
	}

	public String getExDate() {
		return exDate;
	}

	public void setExDate(String exDate) {
		this.exDate = exDate;
	}

	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public String getOriginalSyncId() {
		return originalSyncId;
	}

	public void setOriginalSyncId(String originalSyncId) {
		this.originalSyncId = originalSyncId;
	}

	public String getOriginalInstanceTime() {
		return originalInstanceTime;
	}

	public void setOriginalInstanceTime(String originalInstanceTime) {
		this.originalInstanceTime = originalInstanceTime;
	}

	public Integer getOriginalAllDay() {
		return originalAllDay;
	}

	public void setOriginalAllDay(Integer originalAllDay) {
		this.originalAllDay = originalAllDay;
	}

	public Integer getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(Integer accessLevel) {
		this.accessLevel = accessLevel;
	}

	public Integer getAvailability() {
		return availability;
	}

	public void setAvailability(Integer availability) {
		this.availability = availability;
	}

	public Integer getGuestsCanModify() {
		return guestsCanModify;
	}

	public void setGuestsCanModify(Integer guestsCanModify) {
		this.guestsCanModify = guestsCanModify;
	}

	public Integer getGuestsCanInviteOthers() {
		return guestsCanInviteOthers;
	}

	public void setGuestsCanInviteOthers(Integer guestsCanInviteOthers) {
		this.guestsCanInviteOthers = guestsCanInviteOthers;
	}

	public Integer getGuestsCanSeeGuests() {
		return guestsCanSeeGuests;
	}

	public void setGuestsCanSeeGuests(Integer guestsCanSeeGuests) {
		this.guestsCanSeeGuests = guestsCanSeeGuests;
	}

	public Integer getEventStatus() {
		return eventStatus;
	}

	public void setEventStatus(Integer eventStatus) {
		this.eventStatus = eventStatus;
	}

	public List<Reminder> getReminders() {
		return reminders;
	}

	/**
	 * Passing null clears the list, and getReminders then returns null rather than an empty list,
	 * so callers that iterate it need a null check.
	 */
	public void setReminders(List<Reminder> reminders) {
		this.reminders = reminders;
	}

	public List<Attendee> getAttendees() {
		return attendees;
	}

	/**
	 * As with reminders, null is stored as is and returned as null.
	 */
	public void setAttendees(List<Attendee> attendees) {
		this.attendees = attendees;
	}

	/**
	 * StringBuilder.append prints null fields as "null", so a new Event with nothing set reads
	 * "Event [_id=null, calendarId=null, ..." with duration= left blank.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Event [_id=");
		builder.append(_id);
		builder.append(", calendarId=");
		builder.append(calendarId);
		builder.append(", title=");
		builder.append(title);
		builder.append(", eventLocation=");
		builder.append(eventLocation);
		builder.append(", description=");
		builder.append(description);
		builder.append(", organizer=");
		builder.append(organizer);
		builder.append(", eventColor=");
		builder.append(eventColor);
		builder.append(", dtStart=");
		builder.append(dtStart);
		builder.append(", dtEnd=");
		builder.append(dtEnd);
		builder.append(", eventTimezone=");
		builder.append(eventTimezone);
		builder.append(", eventEndTimezone=");
		builder.append(eventEndTimezone);
		builder.append(", duration=");
		builder.append(duration);
		builder.append(", allDay=");
		builder.append(allDay);
		builder.append(", rRule=");
		builder.append(rRule);
		builder.append(", rDate=");
		builder.append(rDate);
		builder.append(", exRule=");
		builder.append(exRule);
		builder.append(", exDate=");
		builder.append(exDate);
		builder.append(", originalId=");
		builder.append(originalId);
		builder.append(", originalSyncId=");
		builder.append(originalSyncId);
		builder.append(", originalInstanceTime=");
		builder.append(originalInstanceTime);
		builder.append(", originalAllDay=");
		builder.append(originalAllDay);
		builder.append(", accessLevel=");
		builder.append(accessLevel);
		builder.append(", availability=");
		builder.append(availability);
		builder.append(", guestsCanModify=");
		builder.append(guestsCanModify);
		builder.append(", guestsCanInviteOthers=");
		builder.append(guestsCanInviteOthers);
		builder.append(", guestsCanSeeGuests=");
		builder.append(guestsCanSeeGuests);
		builder.append(", eventStatus=");
		builder.append(eventStatus);
		builder.append(", hasAttendeeData=");
		builder.append(hasAttendeeData);
		// A standard list such as an ArrayList prints each element through its own toString, so
		// one Reminder gives "reminders=[Reminder [_id=1, eventId=2, minute=10, method=0]]".
		builder.append(", reminders=");
		builder.append(reminders);
		builder.append(", attendees=");
		builder.append(attendees);
		builder.append(", sid=");
		builder.append(sid);
		builder.append(", src_sid=");
		builder.append(src_sid);
		builder.append(", src_time=");
		builder.append(src_time);
		builder.append("]");
		return builder.toString();
	}

}
