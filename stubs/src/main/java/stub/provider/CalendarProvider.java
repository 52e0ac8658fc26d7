/*
 * Stand-in for the device's calendar provider (android.provider.CalendarContract, authority
 * "com.android.calendar"): the calendars, events, reminders and attendees tables with the columns the
 * SDK reads and writes. Sync-adapter query parameters are accepted and ignored.
 */
package stub.provider;

public class CalendarProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        // No column is NOT NULL, so an event without dtstart or eventTimezone is stored here,
        // whereas Android's calendar provider rejects such an event. No instances table is kept
        // either.
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                + " ownerAccount TEXT, visible INTEGER DEFAULT 1, maxReminders INTEGER DEFAULT 5,"
                + " calendar_timezone TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " eventLocation TEXT, description TEXT, organizer TEXT, eventColor INTEGER, dtstart INTEGER,"
                + " dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER DEFAULT 0,"
                + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
                + " originalInstanceTime INTEGER, originalAllDay INTEGER, accessLevel INTEGER DEFAULT 0,"
                + " availability INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
                + " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1,"
                + " eventStatus INTEGER, hasAttendeeData INTEGER DEFAULT 0, selfAttendeeStatus INTEGER DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                + " method INTEGER DEFAULT 0)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeStatus INTEGER, attendeeType INTEGER, attendeeRelationship INTEGER)"};
    }
}
