/*
 * Reads and writes Android calendar-provider data (calendars, events, and each event's reminders
 * and attendees) through the app's ContentResolver, turning rows into the Calendar, Event,
 * Reminder and Attendee value objects and back. Reads run query, then a column-index array, then a
 * build method; buildOneEvent issues two more queries per event for its reminders and attendees,
 * and each built calendar or event gets an SID from PrivateDBHelper keyed by the user name
 * captured at construction. Writes run checkField, then a ContentValues builder that skips null
 * and empty fields, then insert or update, with child reminders and attendees written once the
 * parent event id is known. Most provider failures are logged and end as null, 0 or an empty
 * result, while validation failures and failed calendar or event inserts reach the caller.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception.FieldNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class CalendarDaoImpl implements CalendarDao {

    private static final String TAG = "CalendarDaoImpl";

    /**
     * Used to get the resolver, the AccountManager and the private SID lookups.
     */
    private Context mContext;

    /**
     * Read once in the constructor, so every SID lookup made by this instance uses the user name
     * current at construction time.
     */
    private String mUserName;

    /**
     * One resolver shared by every query, insert, update and delete in this class.
     */
    private ContentResolver cr;

    /**
     * Account name used only by the one-argument buildLocalCalendarUri; insertCalendar takes the
     * account name from the calendar instead.
     */
    public static String ACCOUNT_NAME="lesync_local_name" ;
    /**
     * insertCalendar forces this account type both into the insert URI and into the calendar's row
     * values.
     */
    public static final String ACCOUNT_TYPE_LOCAL = "LOCAL";

    /**
     * Minimum column count a cursor must expose before the matching calculate*Index method builds
     * its array; each value equals the number of slots that method fills, for example 11 slots (0
     * to 10) for calendars.
     */
    private static final int CALENDERS_COLUMN_COUNT = 11;
    private static final int EVENTS_COLUMN_COUNT = 29;
    private static final int REMINDERS_COLUMN_COUNT = 4;
    private static final int ATTENDEES_COLUMN_COUNT = 7;

    /**
     * Base provider URIs. Only the calendar URI is decorated with sync-adapter query parameters,
     * and only for inserts; events, reminders and attendees use these as they are.
     */
    private Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
    private Uri eventUri = CalendarContract.Events.CONTENT_URI;
    private Uri reminderUri = CalendarContract.Reminders.CONTENT_URI;

    private Uri attendeeUri=CalendarContract.Attendees.CONTENT_URI;

    /**
     * Resolver and user name are captured here and never refreshed.
     */
    public CalendarDaoImpl(Context context) {
        mContext = context;
        cr = mContext.getContentResolver();
        mUserName = LSFUtil.getUserName(context);
    }

    /**
     * 查询所有日历
     * 
     * @return
     */
    @Override
    public List<Calendar> queryCalendars() {
        // Returns all calendar rows ordered by _id. An empty table gives an empty list, but any
        // exception from the query or from parsing leaves the result null.
        Cursor cursor = null;
        List<Calendar> calendars = null;
        try {
            // A null projection asks for every column, which is what the column-count check in
            // calculateCalendarIndex expects.
            cursor = cr.query(calendarUri, null, null, null, "_id");
            calendars = parseCalendarsFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return calendars;
    }

    /**
     * 查询所有日程
     * 
     * @return
     */
    @Override
    public List<Event> queryEvents() {
        // Same pattern as queryCalendars. Each parsed event triggers two further provider queries
        // (reminders and attendees), so the cost grows with the number of events.
        Cursor cursor = null;
        List<Event> events = null;
        try {
            cursor = cr.query(eventUri, null, null, null, "_id");
            events = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return events;
    }

    /**
     * 通过日历Id获取该日历下所有日程
     * 
     * @param calendarId
     * @return
     */
    @Override
    public List<Event> queryEventsByCalendarId(Long calendarId) {
        // Filters on calendar_id with a bound argument; no sort order is given, so row order is
        // whatever the provider returns.
        String selection = "calendar_id = ?";
        String[] selectionArgs = new String[] {
            calendarId + ""
        };
        Cursor cursor = null;
        List<Event> events = null;
        try {
            cursor = cr.query(eventUri, null, selection, selectionArgs, null);
            events = parseEventsFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return events;
    }

    /**
     * 通过日程Id，查询改日程的提醒
     * 
     * @param eventId
     * @return
     */
    private List<Reminder> queryRemindersByEventId(Long eventId) {
        // Reminders.query limits rows to the given event id; the null projection returns every
        // reminder column. The list is empty when the event has no reminders and null only if the
        // query or parsing threw.
        Cursor cursor = null;
        List<Reminder> reminders = null;
        try {
            cursor = CalendarContract.Reminders.query(cr, eventId, null);
            reminders = parseRemindersFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return reminders;
    }

    /**
     * 通过日程Id，查询改日程的参与者
     * 
     * @param eventId
     * @return
     */
    private List<Attendee> queryAttendeesByEventId(Long eventId) {
        // Same as queryRemindersByEventId, but for the attendee rows of one event.
        Cursor cursor = null;
        List<Attendee> attendees = null;
        try {
            cursor = CalendarContract.Attendees.query(cr, eventId, null);
            attendees = parseAttendeesFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return attendees;
    }

    /**
     * 解析calendar
     * 
     * @param cursor
     * @return
     */
    private List<Calendar> parseCalendarsFromCursor(Cursor cursor) {
        // The index array is computed once from the cursor's columns before any row is read, then
        // reused for every row.
        List<Calendar> calendars = new ArrayList<Calendar>();

        Integer[] columnIndex = calculateCalendarIndex(cursor, CALENDERS_COLUMN_COUNT);

        while (cursor.moveToNext()) {
            // If the cursor had too few columns the index is null, and the loop stops at the first
            // row, so the caller gets an empty list rather than an error.
            if (columnIndex == null)
                break;

            Calendar calendar = buildOneCalendar(cursor, columnIndex);

            calendars.add(calendar);
        }
        return calendars;
    }

    /**
     * 解析日程
     * 
     * @param cursor
     * @return
     */
    private List<Event> parseEventsFromCursor(Cursor cursor) {
        // Same shape as parseCalendarsFromCursor; each row built here also fetches its reminders
        // and attendees.
        List<Event> events = new ArrayList<Event>();

        Integer[] columnIndex = calculateEventIndex(cursor, EVENTS_COLUMN_COUNT);

        while (cursor.moveToNext()) {
            if (columnIndex == null)
                break;

            Event event = buildOneEvent(cursor, columnIndex);

            events.add(event);
        }
        return events;
    }

    /**
     * 解析提醒
     * 
     * @param cursor
     * @return
     */
    private List<Reminder> parseRemindersFromCursor(Cursor cursor) {

        // Reminder rows use the same compute-index-once, break-on-null pattern.
        Integer[] columnIndex = calculateReminderIndex(cursor, REMINDERS_COLUMN_COUNT);

        List<Reminder> reminders = new ArrayList<Reminder>();
        while (cursor.moveToNext()) {
            if (columnIndex == null)
                break;
            Reminder reminder = buildOneReminder(cursor, columnIndex);
            reminders.add(reminder);
        }
        return reminders;
    }

    /**
     * 解析参与者
     * 
     * @param cursor
     * @return
     */
    private List<Attendee> parseAttendeesFromCursor(Cursor cursor) {

        // Attendee rows use the same compute-index-once, break-on-null pattern.
        Integer[] columnIndex = calculateAttendeeIndex(cursor, ATTENDEES_COLUMN_COUNT);

        List<Attendee> attendees = new ArrayList<Attendee>();
        while (cursor.moveToNext()) {
            if (columnIndex == null)
                break;
            Attendee attendee = buildOneAttendee(cursor, columnIndex);
            attendees.add(attendee);
        }
        return attendees;
    }

    /**
     * 计算字段索引
     * 
     * @param cursor
     * @param cloumnCount
     * @return
     */
    private Integer[] calculateCalendarIndex(Cursor cursor, Integer cloumnCount) {
        // Maps each slot to a provider column found by name, so slot order must match the order in
        // which buildOneCalendar reads them. A cursor with fewer than cloumnCount columns, say 10
        // of the 11 needed, gets null. A name the cursor lacks yields -1 in its slot.
        Integer[] columnIndex = null;

        if (cursor.getColumnCount() >= cloumnCount.intValue()) {
            columnIndex = new Integer[cloumnCount.intValue()];

            columnIndex[0] = Integer.valueOf(cursor.getColumnIndex("_id"));
            columnIndex[1] = Integer.valueOf(cursor.getColumnIndex("name"));
            columnIndex[2] = Integer.valueOf(cursor.getColumnIndex("calendar_displayName"));
            columnIndex[3] = Integer.valueOf(cursor.getColumnIndex("account_name"));
            columnIndex[4] = Integer.valueOf(cursor.getColumnIndex("account_type"));
            columnIndex[5] = Integer.valueOf(cursor.getColumnIndex("calendar_color"));
            columnIndex[6] = Integer.valueOf(cursor.getColumnIndex("calendar_access_level"));
            columnIndex[7] = Integer.valueOf(cursor.getColumnIndex("ownerAccount"));
            columnIndex[8] = Integer.valueOf(cursor.getColumnIndex("visible"));
            columnIndex[9] = Integer.valueOf(cursor.getColumnIndex("maxReminders"));
            columnIndex[10] = Integer.valueOf(cursor.getColumnIndex("calendar_timezone"));
            
            
        }
        return columnIndex;
    }

    /**
     * 29 slots, read back by position in buildOneEvent, so adding a column means changing the slot
     * here, EVENTS_COLUMN_COUNT and the reader together.
     */
    private Integer[] calculateEventIndex(Cursor cursor, Integer cloumnCount) {
        Integer[] columnIndex = null;

        if (cursor.getColumnCount() >= cloumnCount.intValue()) {
            columnIndex = new Integer[cloumnCount.intValue()];
            columnIndex[0] = Integer.valueOf(cursor.getColumnIndex("_id"));
            columnIndex[1] = Integer.valueOf(cursor.getColumnIndex("calendar_id"));
            columnIndex[2] = Integer.valueOf(cursor.getColumnIndex("title"));
            columnIndex[3] = Integer.valueOf(cursor.getColumnIndex("eventLocation"));
            columnIndex[4] = Integer.valueOf(cursor.getColumnIndex("description"));
            columnIndex[5] = Integer.valueOf(cursor.getColumnIndex("organizer"));
            columnIndex[6] = Integer.valueOf(cursor.getColumnIndex("eventColor"));
            columnIndex[7] = Integer.valueOf(cursor.getColumnIndex("dtstart"));
            columnIndex[8] = Integer.valueOf(cursor.getColumnIndex("dtend"));
            columnIndex[9] = Integer.valueOf(cursor.getColumnIndex("eventTimezone"));
            columnIndex[10] = Integer.valueOf(cursor.getColumnIndex("eventEndTimezone"));
            columnIndex[11] = Integer.valueOf(cursor.getColumnIndex("duration"));
            columnIndex[12] = Integer.valueOf(cursor.getColumnIndex("allDay"));
            columnIndex[13] = Integer.valueOf(cursor.getColumnIndex("rrule"));
            columnIndex[14] = Integer.valueOf(cursor.getColumnIndex("rdate"));
            columnIndex[15] = Integer.valueOf(cursor.getColumnIndex("exrule"));
            columnIndex[16] = Integer.valueOf(cursor.getColumnIndex("exdate"));
            columnIndex[17] = Integer.valueOf(cursor.getColumnIndex("original_id"));
            columnIndex[18] = Integer.valueOf(cursor.getColumnIndex("original_sync_id"));
            columnIndex[19] = Integer.valueOf(cursor.getColumnIndex("originalInstanceTime"));
            columnIndex[20] = Integer.valueOf(cursor.getColumnIndex("originalAllDay"));
            columnIndex[21] = Integer.valueOf(cursor.getColumnIndex("accessLevel"));
            columnIndex[22] = Integer.valueOf(cursor.getColumnIndex("availability"));
            columnIndex[23] = Integer.valueOf(cursor.getColumnIndex("guestsCanModify"));
            columnIndex[24] = Integer.valueOf(cursor.getColumnIndex("guestsCanInviteOthers"));
            columnIndex[25] = Integer.valueOf(cursor.getColumnIndex("guestsCanSeeGuests"));
            columnIndex[26] = Integer.valueOf(cursor.getColumnIndex("eventStatus"));
            columnIndex[27] = Integer.valueOf(cursor.getColumnIndex("hasAttendeeData"));
            columnIndex[28] = Integer.valueOf(cursor.getColumnIndex("selfAttendeeStatus"));
        }
        return columnIndex;
    }

    /**
     * Four reminder slots; buildOneReminder reads them in this order.
     */
    private Integer[] calculateReminderIndex(Cursor cursor, Integer cloumnCount) {
        Integer[] columnIndex = null;
        if (cursor.getColumnCount() >= cloumnCount.intValue()) {
            columnIndex = new Integer[cloumnCount.intValue()];
            columnIndex[0] = Integer.valueOf(cursor.getColumnIndex("_id"));
            columnIndex[1] = Integer.valueOf(cursor.getColumnIndex("event_id"));
            columnIndex[2] = Integer.valueOf(cursor.getColumnIndex("minutes"));
            columnIndex[3] = Integer.valueOf(cursor.getColumnIndex("method"));

        }
        return columnIndex;
    }

    /**
     * Seven attendee slots; buildOneAttendee reads them in this order.
     */
    private Integer[] calculateAttendeeIndex(Cursor cursor, Integer cloumnCount) {
        Integer[] columnIndex = null;
        if (cursor.getColumnCount() >= cloumnCount.intValue()) {
            columnIndex = new Integer[cloumnCount.intValue()];
            columnIndex[0] = Integer.valueOf(cursor.getColumnIndex("_id"));
            columnIndex[1] = Integer.valueOf(cursor.getColumnIndex("event_id"));
            columnIndex[2] = Integer.valueOf(cursor.getColumnIndex("attendeeName"));
            columnIndex[3] = Integer.valueOf(cursor.getColumnIndex("attendeeEmail"));
            columnIndex[4] = Integer.valueOf(cursor.getColumnIndex("attendeeStatus"));
            columnIndex[5] = Integer.valueOf(cursor.getColumnIndex("attendeeType"));
            columnIndex[6] = Integer.valueOf(cursor.getColumnIndex("attendeeRelationship"));
        }
        return columnIndex;
    }

    /**
     * 通过上面索引，构建一个Calendar实体
     * 
     * @param cursor
     * @param columnIndex
     * @return
     */
    private Calendar buildOneCalendar(Cursor cursor, Integer[] columnIndex) {
        // The cursor must already be positioned on a row. Each field is read by its slot, with ids
        // as long and colour, access, visibility and max reminders as int.
        Calendar calendar = new Calendar();
        /* 0 */calendar.set_id(cursor.getLong(columnIndex[0].intValue()));
        /* 1 */calendar.setName(cursor.getString(columnIndex[1].intValue()));
        /* 2 */calendar.setDisplayName(cursor.getString(columnIndex[2].intValue()));
        /* 3 */calendar.setAccountName(cursor.getString(columnIndex[3].intValue()));
        /* 4 */calendar.setAccountType(cursor.getString(columnIndex[4].intValue()));
        /* 5 */calendar.setCalendarColor(cursor.getInt(columnIndex[5].intValue()));
        /* 6 */calendar.setCalendarAccessLevel(cursor.getInt(columnIndex[6].intValue()));
        /* 7 */calendar.setOwnerAccount(cursor.getString(columnIndex[7].intValue()));
        /* 8 */calendar.setVisible(cursor.getInt(columnIndex[8].intValue()));
        /* 9 */calendar.setMaxReminder(cursor.getInt(columnIndex[9].intValue()));
        /* 10 */calendar.setCalendarTimezone(cursor.getString(columnIndex[10].intValue()));
        
        // One private-database SID lookup per calendar row, keyed by user name and the provider
        // _id just read.
        Long sid = PrivateDBHelper.getCalendarSID(mContext, mUserName, calendar.get_id());
        calendar.setSid(sid);
        return calendar;
    }

    private Event buildOneEvent(Cursor cursor, Integer[] columnIndex) {
        // Typed reads follow the slot order from calculateEventIndex: ids and dtstart as long,
        // flags and levels as int, and rules, dates and original-instance fields as strings.
        Event event = new Event();
        /* 0 */event.set_id(cursor.getLong(columnIndex[0].intValue()));
        /* 1 */event.setCalendarId(cursor.getLong(columnIndex[1].intValue()));
        /* 2 */event.setTitle(cursor.getString(columnIndex[2].intValue()));
        /* 3 */event.setEventLocation(cursor.getString(columnIndex[3].intValue()));
        /* 4 */event.setDescription(cursor.getString(columnIndex[4].intValue()));
        /* 5 */event.setOrganizer(cursor.getString(columnIndex[5].intValue()));
        /* 6 */event.setEventColor(cursor.getInt(columnIndex[6].intValue()));
        /* 7 */event.setDtStart(cursor.getLong(columnIndex[7].intValue()));
        // dtend为空时不设置
        if (cursor.getLong(columnIndex[8].intValue()) != 0L) {
        	/* 8 */event.setDtEnd(cursor.getLong(columnIndex[8].intValue()));
		}
        /* 9 */event.setEventTimezone(cursor.getString(columnIndex[9].intValue()));
        /* 10 */event.setEventEndTimezone(cursor.getString(columnIndex[10].intValue()));
        /* 11 */event.setDuration(cursor.getString(columnIndex[11].intValue()));
        /* 12 */event.setAllDay(cursor.getInt(columnIndex[12].intValue()));
        /* 13 */event.setrRule(cursor.getString(columnIndex[13].intValue()));
        /* 14 */event.setrDate(cursor.getString(columnIndex[14].intValue()));
        /* 15 */event.setExRule(cursor.getString(columnIndex[15].intValue()));
        /* 16 */event.setExDate(cursor.getString(columnIndex[16].intValue()));
        /* 17 */event.setOriginalId(cursor.getString(columnIndex[17].intValue()));
        /* 18 */event.setOriginalSyncId(cursor.getString(columnIndex[18].intValue()));
        /* 19 */event.setOriginalInstanceTime(cursor.getString(columnIndex[19].intValue()));
        /* 20 */event.setOriginalAllDay(cursor.getInt(columnIndex[20].intValue()));
        /* 21 */event.setAccessLevel(cursor.getInt(columnIndex[21].intValue()));
        /* 22 */event.setAvailability(cursor.getInt(columnIndex[22].intValue()));
        /* 23 */event.setGuestsCanModify(cursor.getInt(columnIndex[23].intValue()));
        /* 24 */event.setGuestsCanInviteOthers(cursor.getInt(columnIndex[24].intValue()));
        /* 25 */event.setGuestsCanSeeGuests(cursor.getInt(columnIndex[25].intValue()));
        /* 26 */event.setEventStatus(cursor.getInt(columnIndex[26].intValue()));
        /* 27 */event.setHasAttendeeData(cursor.getInt(columnIndex[27].intValue()));

        // 查询提醒与参与者
        event.setReminders(queryRemindersByEventId(event.get_id()));
        // Child lists are loaded by the event's provider id; each is empty when there are no rows
        // and null only if its own query failed.
        event.setAttendees(queryAttendeesByEventId(event.get_id()));
        
        // As for calendars, the SID comes from the private database by user name and event id.
        Long sid = PrivateDBHelper.getEventSID(mContext, mUserName, event.get_id());
        event.setSid(sid);
        return event;
    }

    /**
     * 构建一个提醒实体
     * 
     * @param cursor
     * @param columnIndex
     * @return
     */
    private Reminder buildOneReminder(Cursor cursor, Integer[] columnIndex) {
        // Reads id, event id, minutes and method from the current row.
        Reminder reminder = new Reminder();
        /* 0 */reminder.set_id(cursor.getLong(columnIndex[0].intValue()));
        /* 1 */reminder.setEventId(cursor.getLong(columnIndex[1].intValue()));
        /* 2 */reminder.setMinute(cursor.getInt(columnIndex[2].intValue()));
        /* 3 */reminder.setMethod(cursor.getInt(columnIndex[3].intValue()));
        return reminder;
    }

    private Attendee buildOneAttendee(Cursor cursor, Integer[] columnIndex) {
        // Reads id, event id, name, email, status, type and relationship from the current row.
        Attendee attendee = new Attendee();
        /* 0 */attendee.set_id(cursor.getLong(columnIndex[0].intValue()));
        /* 1 */attendee.setEventId(cursor.getLong(columnIndex[1].intValue()));
        /* 2 */attendee.setAttendeeName(cursor.getString(columnIndex[2].intValue()));
        /* 3 */attendee.setAttendeeEmail(cursor.getString(columnIndex[3].intValue()));
        /* 4 */attendee.setAttendeeStatus(cursor.getInt(columnIndex[4].intValue()));
        /* 5 */attendee.setAttendeeType(cursor.getInt(columnIndex[5].intValue()));
        /* 6 */attendee.setAttendeeRelationship(cursor.getInt(columnIndex[6].intValue()));
        return attendee;

    }

    /**
     * 新增calendar
     * 
     * @param calendar
     */
    @Override
    public Long insertCalendar(Calendar calendar) throws Exception {

        // Below API level 14 nothing is inserted, so calendarUri2 stays null when it is handed to
        // getNewCalendarIdFormCursor.
        Uri calUri = null, calendarUri2 = null;

        // android 软件版本
        if (checkBuildVersion() >= 14) {
            // The URI marks the caller as a sync adapter and names the calendar's account with the
            // LOCAL type; the calendar provider accepts inserts of calendar rows only from
            // sync-adapter callers.
            calUri = buildLocalCalendarUri(calendarUri,calendar);
            // ACCOUNT_TYPE , ACCOUNT_NAME 必须填写
            calendar.setAccountType(ACCOUNT_TYPE_LOCAL);
            // The owner is always set to the account name. Name and display name fall back to it
            // when empty; for example an account name "a" with an empty name gives name "a".
            calendar.setOwnerAccount(calendar.getAccountName());
        	if(TextUtils.isEmpty(calendar.getName())) {
	    		calendar.setName(calendar.getAccountName());
	    	}
	    	if(TextUtils.isEmpty(calendar.getDisplayName())) {
				calendar.setDisplayName(calendar.getAccountName());
			}
	    	// Colour and access level overwrite whatever the caller supplied, so the colour and
	    	// access-level checks in checkCalendarField always pass on this path.
	    	calendar.setCalendarColor(0xFF888888); // 设置默认颜色
	    	calendar.setCalendarAccessLevel(Calendars.CAL_ACCESS_OWNER);
            try {
                // Validation runs after the defaults are filled, so only a null account name can
                // still fail here; an empty account name passes because the checks test for null
                // only.
                checkField(calendar);
                calendarUri2 = cr.insert(calUri, createCalendarContentValues(calendar));
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
                // Logged and rethrown so the caller sees a failed insert instead of an id.
                throw e;
            }
        }
        // The new id is read back by querying the row URI returned by insert; 0 is returned when
        // that lookup finds nothing or fails.
        return getNewCalendarIdFormCursor(calendarUri2);
    }

    /**
     * 构建calendar 数据
     * 
     * @param calendar
     * @return
     */
    private ContentValues createCalendarContentValues(Calendar calendar) {
        // Null values and empty strings are left out. On updateCalendar, left-out columns keep
        // their stored values, so a text field cannot be set to empty through this path.
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(calendar.getName())) {
            values.put("name", calendar.getName());
        }

        if (!TextUtils.isEmpty(calendar.getDisplayName())) {
            values.put("calendar_displayName", calendar.getDisplayName());
        }

        if (!TextUtils.isEmpty(calendar.getAccountName())) {
            values.put("account_name", calendar.getAccountName());
        }

        if (!TextUtils.isEmpty(calendar.getAccountType())) {
            values.put("account_type", calendar.getAccountType());
        }

        if (calendar.getCalendarColor() != null) {
            values.put("calendar_color", calendar.getCalendarColor());
        }
        if (calendar.getCalendarAccessLevel() != null) {
            values.put("calendar_access_level", calendar.getCalendarAccessLevel());
        }

        if (!TextUtils.isEmpty(calendar.getOwnerAccount())) {
            values.put("ownerAccount", calendar.getOwnerAccount());
        }
        if (calendar.getVisible() != null) {
            values.put("visible", calendar.getVisible());
        }
        if (calendar.getMaxReminder() != null) {
            values.put("maxReminders", calendar.getMaxReminder());
        }

        if (!TextUtils.isEmpty(calendar.getCalendarTimezone())) {
            values.put("calendar_timezone", calendar.getCalendarTimezone());
        }

        return values;
    }

    /**
     * 获取新插入日历的id
     * 
     * @param calendarUri2
     * @return
     */
    private Long getNewCalendarIdFormCursor(Uri calendarUri2) {
        // Queries the single-row URI from insert and returns the _id of its first row; 0L when
        // there is no row or the query throws.
        Cursor cursor = null;
        try {
            cursor = cr.query(calendarUri2, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return 0L;
    }

    /**
     * 批量增加日程
     * 
     * @param events
     */
    @Override
    public void insertEvents(List<Event> events) throws Exception {
        // Events are inserted one by one; the first exception stops the loop and the events
        // already inserted stay in the provider.
        for (Event e : events) {
            insertEvent(e);
        }
    }

    /**
     * 新增单个日程
     * 
     * @param event
     */
    @Override
    public Long insertEvent(Event event) throws Exception {
        Uri eventUri2 = null;
        Long eventId = -1L;
        // Validation runs outside the try, so a missing required field propagates unlogged and
        // nothing is written.
        checkField(event);
        try {
            eventUri2 = cr.insert(eventUri, createEventContentValues(event));
            // 获取到新日程ID
            eventId = getNewEventIdFromCursor(eventUri2);
            // The new provider id is written back into the caller's Event, and the child rows
            // below are linked to this id.
            event.set_id(eventId);
            List<Reminder> reminders = event.getReminders();
            List<Attendee> attendees = event.getAttendees();
            // Children are written only for non-empty lists. Each reminder or attendee insert logs
            // and skips its own failure, so the event can end up with fewer children than it was
            // given.
            if (reminders != null && reminders.size() > 0) {
                insertReminders(eventId, event.getReminders());
            }

            if (attendees != null && attendees.size() > 0) {
                insertAttendees(eventId, event.getAttendees());
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            throw e;
        }
        return eventId;
    }

    /**
     * 构建日程数据
     * 
     * @param event
     * @return
     */
    private ContentValues createEventContentValues(Event event) {
        // Same omission rule as for calendars: null numbers and empty strings are left out, so an
        // update leaves those columns unchanged.
        ContentValues values = new ContentValues();
        if (event.getCalendarId() != null) {
            values.put("calendar_id", event.getCalendarId());
        }

        if (!TextUtils.isEmpty(event.getTitle())) {
            values.put("title", event.getTitle());
        }

        if (!TextUtils.isEmpty(event.getEventLocation())) {
            values.put("eventLocation", event.getEventLocation());
        }

        if (!TextUtils.isEmpty(event.getDescription())) {
            values.put("description", event.getDescription());
        }

        if (!TextUtils.isEmpty(event.getOrganizer())) {
            values.put("organizer", event.getOrganizer());
        }

        if (event.getEventColor() != null) {
            values.put("eventColor", event.getEventColor());
        }

        if (event.getDtStart() != null) {
            values.put("dtstart", event.getDtStart());
        }
        // A dtEnd of 0 is treated as absent, mirroring buildOneEvent, which leaves DtEnd unset
        // when it reads 0; an event without an end therefore stays without one across a read and a
        // write.
        if (event.getDtEnd() != null && event.getDtEnd()!=0l) {
        	values.put("dtend", event.getDtEnd());
		}
        if (!TextUtils.isEmpty(event.getEventTimezone())) {
            values.put("eventTimezone", event.getEventTimezone());
        }
        if (!TextUtils.isEmpty(event.getEventEndTimezone())) {
            values.put("eventEndTimezone", event.getEventEndTimezone());
        }
        if (!TextUtils.isEmpty(event.getDuration())) {
            values.put("duration", event.getDuration());
        }
       
        if (event.getAllDay() != null) {
            values.put("allDay", event.getAllDay());
        }
        if (!TextUtils.isEmpty(event.getrRule())) {
            values.put("rrule", event.getrRule());
        }

        if (!TextUtils.isEmpty(event.getrDate())) {
            values.put("rdate", event.getrDate());
        }

        if (!TextUtils.isEmpty(event.getExRule())) {
            values.put("exrule", event.getExRule());
        }

        if (!TextUtils.isEmpty(event.getExDate())) {
            values.put("exdate", event.getExDate());
        }

        if (!TextUtils.isEmpty(event.getOriginalId())) {
            values.put("original_id", event.getOriginalId());
        }

        if (!TextUtils.isEmpty(event.getOriginalSyncId())) {
            values.put("original_sync_id", event.getOriginalSyncId());
        }

        if (!TextUtils.isEmpty(event.getOriginalInstanceTime())) {
            values.put("originalInstanceTime", event.getOriginalInstanceTime());
        }

        if (event.getOriginalAllDay() != null) {
            values.put("originalAllDay", event.getOriginalAllDay());
        }
        if (event.getAccessLevel() != null) {
            values.put("accessLevel", event.getAccessLevel());
        }
        if (event.getAvailability() != null) {
            values.put("availability", event.getAvailability());
        }
        if (event.getGuestsCanModify() != null) {
            values.put("guestsCanModify", event.getGuestsCanModify());
        }
        if (event.getGuestsCanInviteOthers() != null) {
            values.put("guestsCanInviteOthers", event.getGuestsCanInviteOthers());
        }

        if (event.getGuestsCanSeeGuests() != null) {
            values.put("guestsCanSeeGuests", event.getGuestsCanSeeGuests());
        }

        if (event.getEventStatus() != null) {
            values.put("eventStatus", event.getEventStatus());
        }

        if (event.getHasAttendeeData() != null) {
            values.put("hasAttendeeData", event.getHasAttendeeData());
        }

        // 设置organizer
        if (!TextUtils.isEmpty(event.getOrganizer())) {
            values.put("organizer", event.getOrganizer());
        }
        return values;
    }

    /**
     * 获取新插入日程的id
     * 
     * @param eventUri2
     * @return
     */
    private Long getNewEventIdFromCursor(Uri eventUri2) {
        // Same read-back as for calendars: the first row's _id from the returned URI, or 0L.
        Cursor cursor = null;
        try {
            cursor = cr.query(eventUri2, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return 0L;
    }

    /**
     * 插入提醒
     * 
     * @param eventId
     * @param reminders
     */
    private void insertReminders(Long eventId, List<Reminder> reminders) {
        // Inserts each reminder under the given event id; one failing reminder does not stop the
        // rest.
        for (Reminder r : reminders) {
            insertReminder(eventId, r);
        }
    }

    /**
     * 插入
     * 
     * @param eventId
     * @param reminder
     */
    private void insertReminder(Long eventId, Reminder reminder) {
        // Failures are logged only, so insertEvent and updateEvent carry on after a bad reminder.
        try {
            cr.insert(reminderUri, createReminderContentValues(eventId, reminder));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * 构建提醒数据
     * 
     * @param eventId
     * @param reminder
     * @return
     */
    private ContentValues createReminderContentValues(Long eventId, Reminder reminder) {
        // event_id comes from the argument rather than from the Reminder, tying the row to the
        // event just inserted or updated.
        ContentValues values = createReminderContentValues(reminder);
        values.put("event_id", eventId);
        return values;
    }

    /**
     * Only minutes and method are written; a reminder with both null yields values holding nothing
     * but the event_id added by the caller.
     */
    private ContentValues createReminderContentValues(Reminder reminder) {
        ContentValues values = new ContentValues();
        if (reminder.getMinute() != null) {
            values.put("minutes", reminder.getMinute());
        }

        if (reminder.getMethod() != null) {
            values.put("method", reminder.getMethod());
        }
        return values;
    }

    /**
     * 插入参与者
     * 
     * @param eventId
     * @param attendees
     */
    private void insertAttendees(Long eventId, List<Attendee> attendees) {
        // Inserts each attendee under the given event id; one failure does not stop the rest.
        for (Attendee a : attendees) {
            insertAttend(eventId, a);

        }
    }

    /**
     * 插入
     * 
     * @param eventId
     * @param attendee
     */
    private void insertAttend(Long eventId, Attendee attendee) {
        // Failures are logged only and not rethrown.
        try {
            cr.insert(attendeeUri, createAttendeeContentValues(eventId, attendee));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * 构建参与者数据
     * 
     * @param eventId
     * @param attendee
     * @return
     */
    private ContentValues createAttendeeContentValues(Long eventId, Attendee attendee) {
        // As for reminders, event_id is taken from the argument, not from the Attendee.
        ContentValues values = createAttendeeContentValues(attendee);
        values.put("event_id", eventId);
        return values;
    }

    /**
     * 构建参与者数据
     * 
     * @param attendee
     * @return
     */
    private ContentValues createAttendeeContentValues(Attendee attendee) {
        // Empty name or email is left out, as is any null status, type or relationship.
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(attendee.getAttendeeName())) {
            values.put("attendeeName", attendee.getAttendeeName());
        }

        if (!TextUtils.isEmpty(attendee.getAttendeeEmail())) {
            values.put("attendeeEmail", attendee.getAttendeeEmail());
        }

        if (attendee.getAttendeeStatus() != null) {
            values.put("attendeeStatus", attendee.getAttendeeStatus());
        }
        if (attendee.getAttendeeType() != null) {
            values.put("attendeeType", attendee.getAttendeeType());
        }
        if (attendee.getAttendeeRelationship() != null) {
            values.put("attendeeRelationship", attendee.getAttendeeRelationship());
        }
        return values;
    }

    /**
     * 通过id，查询一个日历
     * 
     * @param _id
     * @return
     */
    @Override
    public Calendar queryCalendarById(Long _id) {
        // Returns the calendar whose _id matches, null when no row matches or when the query or
        // parsing throws.
        String selection = "_id = ?";
        String[] selectionArgs = new String[] {
                String.valueOf(_id)
        };
        Cursor cursor = null;
        Calendar calendar = null;
        try {
            cursor = cr.query(calendarUri, null, selection, selectionArgs, null);
            calendar = parseCalendarFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }

        return calendar;
    }

    /**
     * 从游标解析一个日历
     * 
     * @param cursor
     * @return
     */
    private Calendar parseCalendarFromCursor(Cursor cursor) {
        // Only the first row is used; any further rows are ignored. The index array is computed
        // after the cursor has moved onto that row.
        if (cursor != null && cursor.moveToNext()) {
            Integer[] columnIndex = calculateCalendarIndex(cursor, CALENDERS_COLUMN_COUNT);
            return buildOneCalendar(cursor, columnIndex);
        }
        return null;
    }

    /**
     * 通过id，查询一个日程
     * 
     * @param _id
     * @return
     */
    @Override
    public Event queryEventById(Long _id) {
        // Returns the matching event with its reminders, attendees and SID, or null when none
        // matches or something throws.
        String selection = "_id = ?";
        String[] selectionArgs = new String[] {
                String.valueOf(_id)
        };
        Cursor cursor = null;
        Event event = null;
        try {
            cursor = cr.query(eventUri, null, selection, selectionArgs, null);
            event = parseEventFromCursor(cursor);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        } finally {
            closeCursor(cursor);
        }

        return event;
    }

    /**
     * 从游标解析一个日程
     * 
     * @param cursor
     * @return
     */
    private Event parseEventFromCursor(Cursor cursor) {
        // First row only, like parseCalendarFromCursor.
        if (cursor != null && cursor.moveToNext()) {

            Integer[] columnIndex = calculateEventIndex(cursor, EVENTS_COLUMN_COUNT);

            return buildOneEvent(cursor, columnIndex);
        }
        return null;
    }

    /**
     * 通过id，删除日历
     * 
     * @param _id
     */
    @Override
    public void deleteCalendarById(Long _id) {
        // Deletes by _id selection on the plain calendar URI; any provider error is logged and not
        // reported to the caller.
        String where = "_id = ?";
        String[] selectionArgs = new String[] {
                String.valueOf(_id)
        };
        try {
            cr.delete(calendarUri, where, selectionArgs);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * 通过id，删除日程
     * 
     * @param _id
     */
    @Override
    public void deleteEventById(Long _id) {
        // The id is appended to the event URI rather than passed as a selection. A null id fails
        // on unboxing inside the try and is only logged.
        try {
            Uri deleteUri = null;
            deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, _id);
            cr.delete(deleteUri, null, null);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * 更新日历
     * 
     * @param calendar
     */
    @Override
    public Long updateCalendar(Calendar calendar) {
        // Returns the row count reported by update, not a calendar id: at most one row for an id
        // URI, and 0 when nothing matched or the call threw.
        Uri updateUri = null;
        long calendarId = 0;
        // Built before the try, so left-out null or empty fields keep their stored values.
        ContentValues values = createCalendarContentValues(calendar);
        try {
            updateUri = ContentUris.withAppendedId(Calendars.CONTENT_URI, calendar.get_id());
            calendarId = cr.update(updateUri, values, null, null);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return calendarId;
    }

    /**
     * 更新日程
     * 
     * @param event
     */
    @Override
    public Long updateEvent(Event event) throws Exception {
        // Validation propagates to the caller; any provider error after it is logged and
        // swallowed, and the event's own id is returned either way.
        checkField(event);
        ContentValues values = createEventContentValues(event);
        try {
            Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, event.get_id());
            cr.update(updateUri, values, null, null);
            List<Reminder> reminders = event.getReminders();
            List<Attendee> attendees = event.getAttendees();
            // Reminders have three cases: null leaves the stored reminders untouched, an empty
            // list deletes them all, and a non-empty list replaces them by delete then insert.
            if (reminders != null && reminders.size() > 0) {
                updateReminders(event);
            } else if (reminders != null) { // 清空该日程原有的提醒

                deleteReminderById(event.get_id());
            }

            // Attendees follow the same null, empty and non-empty rules as reminders.
            if (attendees != null && attendees.size() > 0) {
                updateAttendees(event);
            } else if (attendees != null) { // 清空该日程原有的参与者
                deleteAttendeesById(event.get_id());
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
        return event.get_id();
    }

    /**
     * 更新提醒
     * 
     * @param event
     */
    private void updateReminders(Event event) {
        // 1.根据event 的id,查找提醒列表
        Long eventId = event.get_id();

        // 2。 删除该event原有的提醒。
        deleteReminderById(eventId);

        // 3。插入新的提醒数据

        insertReminders(eventId, event.getReminders());
    }

    /**
     * 删除提醒
     * 
     * @param evetId
     */
    private void deleteReminderById(Long evetId) {
        // Deletes every reminder row whose event_id matches; the argument is an event id, not a
        // reminder id. Errors are logged only.
        String where = "event_id = ?";
        String[] selectionArgs = new String[] {
            evetId + ""
        };
        try {
            cr.delete(reminderUri, where, selectionArgs);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * 更新参与者
     * 
     * @param event
     */
    private void updateAttendees(Event event) {
        // 1.根据event 的id,查找参与者列表
        Long eventId = event.get_id();

        // 2。 删除该event原有的参与者。
        deleteAttendeesById(eventId);

        // 3。插入新的参与者数据

        insertAttendees(eventId, event.getAttendees());
    }

    /**
     * 删除参与者
     * 
     * @param evetId
     */
    private void deleteAttendeesById(Long evetId) {
        // Deletes every attendee row of the given event; errors are logged only.
        String where = "event_id = ?";
        String[] selectionArgs = new String[] {
            evetId + ""
        };
        try {
            cr.delete(attendeeUri, where, selectionArgs);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * 对象中的字段效验
     * 
     * @param obj
     */
    private void checkField(Object obj) throws Exception {
        // Dispatches on runtime type; an object that is neither a Calendar nor an Event passes
        // with no checks.
        if (obj instanceof Calendar) {
            checkCalendarField(obj);

        }

        if (obj instanceof Event) {
            checkEventField(obj);
        }
    }

    /**
     * 效验日历必填字段
     * 
     * @param obj
     */
    private void checkCalendarField(Object obj) throws Exception {
        // Tests for null only, in this order, and throws at the first field missing; empty strings
        // pass.
        Calendar calendar = (Calendar) obj;

        if (calendar.getAccountName() == null) {
            throw new FieldNotFoundException("accountName is null!");
        }

        if (calendar.getAccountType() == null) {
            throw new FieldNotFoundException("AccountType is null");
        }

        if (calendar.getName() == null) {
            throw new FieldNotFoundException("Name is null");
        }

        if (calendar.getDisplayName() == null) {
            throw new FieldNotFoundException("displayname is null ");
        }

        if (calendar.getCalendarColor() == null) {
            throw new FieldNotFoundException("calendarcolor is null");
        }

        if (calendar.getCalendarAccessLevel() == null) {
            throw new FieldNotFoundException("calendarAccessLevel is null");
        }

        if (calendar.getOwnerAccount() == null) {
            throw new FieldNotFoundException("ownerAccount is null");
        }
    }

    /**
     * 校验日程必填字段
     * 
     * @param obj
     */
    private void checkEventField(Object obj) throws Exception {
        // dtstart, event time zone and calendar id are always required. After that the rule
        // depends on recurrence: a null rRule needs dtEnd, any rRule needs duration. For example
        // rRule "FREQ=DAILY" with a null duration throws "duration is null". A dtEnd of 0 passes
        // here, though createEventContentValues then leaves it out.
        Event event = (Event) obj;
        if (event.getDtStart() == null) {
            throw new FieldNotFoundException("dtstart is null");
        }

        if (event.getEventTimezone() == null) {
            throw new FieldNotFoundException("eventTimeZone is null");
        }

        if (event.getCalendarId() == null) {
            throw new FieldNotFoundException("calendarId is null");
        }

        if (event.getrRule() == null) {
            if (event.getDtEnd() == null) {
                throw new FieldNotFoundException("dtend is null");
            }
        } else {
            if (event.getDuration() == null) {
                throw new FieldNotFoundException("duration is null");
            }
        }
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true plus the account's name and type as query parameters, the
     * form the calendar provider expects from sync-adapter callers.
     */
    private Uri buildSyncAccountCalendarUri(Uri calendarUri, Account account) {
        return calendarUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
    }

    /**
     * Same URI shape as the Account overload, with name and type passed as strings.
     */
    private Uri buildSyncAccountCalendarUri(Uri calendarUri, String accountName, String accountType) {
        return calendarUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
    }

    /**
     * Same URI shape, with the fixed ACCOUNT_NAME and the LOCAL type.
     */
    private Uri buildLocalCalendarUri(Uri calendarUri) {
        return calendarUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE_LOCAL).build();
    }

    /**
     * Used by insertCalendar: the calendar's own account name with the LOCAL type, so the URI and
     * the row values name the same account.
     */
    private Uri buildLocalCalendarUri(Uri calendarUri,Calendar calendar) {
        return calendarUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, calendar.getAccountName())
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE_LOCAL).build();
    }

    /**
     * 获取设备上的第一个账户
     * 
     * @return
     */
    public Account getAccount() {
        // Returns the first account in the order AccountManager.getAccounts gives them, or null
        // when the device has none.
        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccounts();
        if (accounts.length > 0) {
            return accounts[0];
        } else
            return null;

    }

    /**
     * 
     * 获取系统SDK版本
     * 
     * @return
     */
    @Override
    public int checkBuildVersion() {
        // insertCalendar compares this with 14 before inserting.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 关闭游标
     * 
     * @param cursor
     */
    private void closeCursor(Cursor cursor) {
        // Accepts null; a failure while closing is logged rather than thrown, so the finally
        // blocks that call this never throw from it.
        try {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }
    
    @Override
    public int getEventCount(){
       // Counts events by querying every event row with all columns; returns 0 when the query
       // fails.
       Cursor cursor = null;
       try{
          cursor = cr.query(eventUri, null,null,null, null);
          return cursor.getCount();
       }catch(Exception e){
           Log.i(TAG, e.getMessage());
       }finally {
          closeCursor(cursor);
       }
       return 0;
     }
}
