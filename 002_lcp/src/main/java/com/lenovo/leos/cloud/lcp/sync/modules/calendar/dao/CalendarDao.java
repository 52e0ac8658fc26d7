/*
 * Declares reads, inserts, updates and deletes of calendars and events, keyed by their Long _id.
 * Four of the seven write methods declare Exception; deleteCalendarById, deleteEventById and
 * updateCalendar declare none.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;

import java.util.List;

/**
 * Access to the device's calendars and events, with their reminders and attendees.
 */
public interface CalendarDao {
	List<Calendar> queryCalendars();

	List<Event> queryEvents();

	/**
	 * Takes the calendar's _id, not its server sid.
	 */
	List<Event> queryEventsByCalendarId(Long calendarId);

	Long insertCalendar(Calendar calendar) throws Exception;

	void insertEvents(List<Event> events) throws Exception;

	Long insertEvent(Event event) throws Exception;

	Calendar queryCalendarById(Long _id);

	Event queryEventById(Long _id);

	void deleteCalendarById(Long _id);

	void deleteEventById(Long _id);

	Long updateCalendar(Calendar calendar);

	Long updateEvent(Event event) throws Exception;

	int checkBuildVersion();

	int getEventCount();
}
