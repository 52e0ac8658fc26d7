/*
 * Robolectric tests for CalendarDaoImpl and PrivateDBHelper against the calendar provider. They
 * cover inserting a calendar and reading back the values the DAO fills in, and taking an event
 * with its reminder and attendee through insert, query, update and delete. They also cover
 * refusing events that lack required fields, and the per-user map from local ids to server ids,
 * including persisting and clearing it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.CalendarContract.Calendars;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception.FieldNotFoundException;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class CalendarDaoImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CalendarDaoImpl dao;

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "dao@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "dao@example.com", "pw1");
        // Wipes the private id map left by earlier tests, so server-id lookups in each test start
        // empty.
        PrivateDBHelper.clearData(app);
        dao = new CalendarDaoImpl(app);
    }

    /**
     * Builds a one-hour event (1704884400000 - 1704880800000 = 3600000 ms) with one 15-minute
     * reminder and one attendee, in the given calendar.
     */
    private Event event(Long calendarId) {
        Event e = new Event();
        e.setCalendarId(calendarId);
        e.setTitle("review");
        e.setDtStart(1704880800000L);
        e.setDtEnd(1704884400000L);
        e.setEventTimezone("UTC");
        Reminder r = new Reminder();
        r.setMinute(15);
        e.setReminders(new ArrayList<>(Arrays.asList(r)));
        Attendee a = new Attendee();
        a.setAttendeeEmail("bob@example.com");
        e.setAttendees(new ArrayList<>(Arrays.asList(a)));
        return e;
    }

    @Test
    public void autoSyncReadsAndUpdatesCalendarsAndEventsWithTheirRemindersAndAttendees() throws Exception {
        Calendar c = new Calendar();
        c.setAccountName("me@example.com");
        // The calendar is inserted black and with no type or access level. It is read back as
        // color 0xFF888888, account type LOCAL, owner access, and a name taken from the account
        // name.
        c.setCalendarColor(0xFF000000);
        Long calendarId = dao.insertCalendar(c);
        Calendar stored = dao.queryCalendars().get(0);
        assertEquals(calendarId, stored.get_id());
        assertEquals("LOCAL", stored.getAccountType());
        assertEquals(0xFF888888, (int) stored.getCalendarColor());
        assertEquals(Calendars.CAL_ACCESS_OWNER, (int) stored.getCalendarAccessLevel());
        assertEquals("me@example.com", stored.getName());

        Long id = dao.insertEvent(event(calendarId));
        // Maps local event id to server id 42 for the logged-in user. queryEvents then carries
        // that mapping back as the event's sid.
        PrivateDBHelper.setEventSID(app, "dao@example.com", id, 42L);
        Event read = dao.queryEvents().get(0);
        assertEquals(42L, (long) read.getSid());
        assertEquals(15, (int) read.getReminders().get(0).getMinute());
        assertEquals("bob@example.com", read.getAttendees().get(0).getAttendeeEmail());
        assertEquals(1, dao.queryEventsByCalendarId(calendarId).size());

        Event change = event(calendarId);
        change.set_id(id);
        // A null reminder list leaves the stored 15-minute reminder in place. A non-null attendee
        // list replaces bob with carol.
        change.setReminders(null);
        Attendee carol = new Attendee();
        carol.setAttendeeEmail("carol@example.com");
        change.setAttendees(Arrays.asList(carol));
        dao.updateEvent(change);
        read = dao.queryEventById(id);
        assertEquals(15, (int) read.getReminders().get(0).getMinute());
        assertEquals("carol@example.com", read.getAttendees().get(0).getAttendeeEmail());
        assertEquals(1, dao.getEventCount());

        dao.deleteEventById(id);
        assertEquals(0, dao.getEventCount());
    }

    @Test
    public void anEventWithoutItsRequiredFieldsIsRefused() {
        Event e = event(1L);
        // A missing dtEnd is refused with FieldNotFoundException. Once a recurrence rule is set, a
        // null duration is refused instead, with the message "duration is null". Neither refused
        // insert leaves an event behind.
        e.setDtEnd(null);
        try {
            dao.insertEvent(e);
            fail();
        } catch (Exception expected) {
            assertEquals(FieldNotFoundException.class, expected.getClass());
        }
        e.setrRule("FREQ=DAILY");
        e.setDuration(null);
        try {
            dao.insertEvent(e);
            fail();
        } catch (Exception expected) {
            assertEquals("duration is null", expected.getMessage());
        }
        assertEquals(0, dao.getEventCount());
    }

    @Test
    public void theSyncMappingIsKeptForItsUserAndClearDataForgetsIt() throws Exception {
        // A null user is stored under the same key as "", since the lookup with "" finds 8.
        // persist writes calendarDatabase.obj, and clearData removes both that file and the
        // in-memory mapping.
        PrivateDBHelper.setCalendarSID(app, null, 2L, 8L);
        assertEquals(Long.valueOf(8L), PrivateDBHelper.getCalendarSID(app, "", 2L));
        PrivateDBHelper.setCalendarSID(app, "dao@example.com", 1L, 7L);
        PrivateDBHelper.persist(app);
        PrivateDBHelper.clearData(app);
        assertFalse(new File(app.getFilesDir(), "calendarDatabase.obj").exists());
        assertNull(PrivateDBHelper.getCalendarSID(app, "dao@example.com", 1L));
    }
}
