/*
 * Drives calendar backup and restore against CalendarServer, which keeps the uploaded records
 * under the kinds "calendar", "event" and "partevent". setUp clears the private sync data and
 * seeds one local calendar. It holds a weekly recurring event, an exception event that overrides
 * that event's second occurrence, reminders on both, and an attendee on the recurring one. Most
 * tests call start() on CalendarBackupTask or CalendarRestoreTask and read getResult() right
 * after, so start() runs the whole task before it returns. The tests then inspect the stored
 * "version" setting, the server's records and the events read back through CalendarDaoImpl.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.CalendarServer;
import stub.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarTaskTest {
    private static final String USER = "cal@example.com";
    /**
     * Fixed start in epoch milliseconds; every event time below is derived from it.
     */
    private static final long START = 1704880800000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Bundle> finished = new ArrayBlockingQueue<>(4);
    /**
     * Provider ids of the seeded master and exception events, used later to retitle, delete or
     * look them up.
     */
    private long weekly;
    private long moved;
    /**
     * Kept so that a test can reroute server paths, as the 503 test does.
     */
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        PrivateDBHelper.clearData(app);
        ContentValues c = new ContentValues();
        c.put(Calendars.NAME, "home");
        c.put(Calendars.CALENDAR_DISPLAY_NAME, "Home");
        c.put(Calendars.ACCOUNT_NAME, "me@example.com");
        c.put(Calendars.ACCOUNT_TYPE, "LOCAL");
        c.put(Calendars.CALENDAR_TIME_ZONE, "UTC");
        // The new calendar's id is parsed from the URI that insert returns.
        long cal = ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, c));
        weekly = event(cal, "standup", START, null);
        // Starts 7 * 86400000 + 3600000 ms after START, which is one week plus one hour, so it is
        // the second weekly occurrence moved an hour later.
        moved = event(cal, "standup moved", START + 7 * 86400000L + 3600000L, weekly);
        insert(Reminders.CONTENT_URI, weekly, Reminders.MINUTES, 10);
        insert(Reminders.CONTENT_URI, moved, Reminders.MINUTES, 5);
        insert(Attendees.CONTENT_URI, weekly, Attendees.ATTENDEE_EMAIL, "ann@example.com");
    }

    /**
     * A null original makes a recurring master with a weekly RRULE and a one-hour DURATION and no
     * DTEND. Otherwise it makes an exception row linked by ORIGINAL_ID, whose
     * ORIGINAL_INSTANCE_TIME is always START plus one week whatever start is passed, and which
     * ends one hour after its own start.
     */
    private long event(long cal, String title, long start, Long original) {
        ContentValues e = new ContentValues();
        e.put(Events.CALENDAR_ID, cal);
        e.put(Events.TITLE, title);
        e.put(Events.DTSTART, start);
        e.put(Events.EVENT_TIMEZONE, "UTC");
        if (original == null) {
            e.put(Events.RRULE, "FREQ=WEEKLY");
            e.put(Events.DURATION, "PT1H");
        } else {
            e.put(Events.ORIGINAL_ID, original);
            e.put(Events.ORIGINAL_INSTANCE_TIME, START + 7 * 86400000L);
            e.put(Events.DTEND, start + 3600000L);
        }
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, e));
    }

    /**
     * Adds a child row tied to the event through event_id; the value is stored as a string, so 10
     * minutes goes in as "10".
     */
    private void insert(Uri uri, long event, String column, Object value) {
        ContentValues v = new ContentValues();
        v.put("event_id", event);
        v.put(column, String.valueOf(value));
        app.getContentResolver().insert(uri, v);
    }

    /**
     * Returns the first event whose title matches exactly, and throws AssertionError naming the
     * title when none does, so the failing lookup is plain.
     */
    private Event byTitle(List<Event> events, String title) {
        for (Event e : events) {
            if (title.equals(e.getTitle())) {
                return e;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void aCalendarWithItsEventsGoesUpAndComesBackOnANewDevice() throws Exception {
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(SyncTaskID.CALENDAR, new ProgressListener() {
            public void onStart(Bundle params) {
            }

            public void onProgress(long current, long total, Bundle params) {
            }

            public void onSubProgress(long current, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
                finished.add(params);
            }
        });
        LCPSyncAPICloudImpl.getInstance(app).sync(SyncTaskID.CALENDAR);
        // Waits up to 30 seconds; a null bundle here makes the next line throw.
        Bundle done = finished.poll(30, TimeUnit.SECONDS);
        assertEquals(0, done.getInt("result"));
        assertEquals(1, done.getInt("countOfAdd"));
        // After the first sync the server holds one "calendar" and one "partevent" record, and the
        // stored version is 3.
        assertEquals(1, CalendarServer.held(USER, "calendar").size());
        assertEquals(1, CalendarServer.held(USER, "partevent").size());
        assertEquals(3, SettingTools.readInt(app, "version", -1));

        // Wiping all four provider tables, the private data and the version makes the device look
        // new before the restore.
        for (Uri uri : new Uri[] {Calendars.CONTENT_URI, Events.CONTENT_URI, Reminders.CONTENT_URI, Attendees.CONTENT_URI}) {
            app.getContentResolver().delete(uri, null, null);
        }
        PrivateDBHelper.clearData(app);
        SettingTools.saveInt(app, "version", 0);
        CalendarRestoreTask restore = new CalendarRestoreTask(SyncTaskID.CALENDAR, app);
        restore.start();
        assertEquals(0, restore.getResult());
        assertEquals(3, SettingTools.readInt(app, "version", -1));
        // A successful restore sets the version back to 3 and leaves calendarDatabase.obj in the
        // files directory.
        assertTrue(new File(app.getFilesDir(), "calendarDatabase.obj").exists());

        CalendarDaoImpl dao = new CalendarDaoImpl(app);
        assertEquals("home", dao.queryCalendars().get(0).getName());
        List<Event> events = dao.queryEvents();
        assertEquals(2, events.size());
        Event main = byTitle(events, "standup");
        Event sub = byTitle(events, "standup moved");
        // Ids are remapped on restore: the master points at the restored calendar's new id, and
        // the exception's originalId is the master's new local id as a string.
        assertEquals(dao.queryCalendars().get(0).get_id(), main.getCalendarId());
        assertEquals("FREQ=WEEKLY", main.getrRule());
        assertEquals(10, (int) main.getReminders().get(0).getMinute());
        assertEquals("ann@example.com", main.getAttendees().get(0).getAttendeeEmail());
        assertEquals(String.valueOf(main.get_id()), sub.getOriginalId());
        assertEquals(5, (int) sub.getReminders().get(0).getMinute());

        // A backup right after the restore has nothing to add or update, and the server still
        // holds three records across the three kinds.
        CalendarBackupTask again = new CalendarBackupTask(SyncTaskID.CALENDAR, app);
        again.start();
        assertEquals(0, again.getResult());
        assertEquals(0, again.getParams().getInt("countOfAdd") + again.getParams().getInt("countOfUpdate"));
        assertEquals(3, CalendarServer.held(USER, "event").size() + CalendarServer.held(USER, "partevent").size()
                + CalendarServer.held(USER, "calendar").size());
    }

    @Test
    public void eachNodeSendsWhatChangedOnTheDevice() throws Exception {
        new CalendarBackupTask(SyncTaskID.CALENDAR, app).start();
        // Between two backups the master is retitled and the moved exception is deleted. The
        // second backup reports one update and no adds, the server's event carries the new title,
        // and no part events remain.
        retitle("daily standup");
        app.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, moved), null, null);

        CalendarBackupTask task = new CalendarBackupTask(SyncTaskID.CALENDAR, app);
        task.start();
        assertEquals(0, task.getResult());
        assertEquals(0, task.getParams().getInt("countOfAdd"));
        assertEquals(1, task.getParams().getInt("countOfUpdate"));
        assertEquals("daily standup", CalendarServer.held(USER, "event").values().iterator().next().get("title"));
        assertEquals(0, CalendarServer.held(USER, "partevent").size());
    }

    @Test
    public void aBackupTheServerFailsIsNotReportedAsDone() {
        // Every calendar/api/ request gets 503, so the backup must end with a non-zero result and
        // must not store a version; readInt then returns its -1 default.
        server.route("calendar/api/", ex -> ex.reply(503, "down"));
        CalendarBackupTask task = new CalendarBackupTask(SyncTaskID.CALENDAR, app);
        task.start();
        assertNotEquals(0, task.getResult());
        assertEquals(-1, SettingTools.readInt(app, "version", -1));
    }

    /**
     * Changes only the title of the weekly master row, found by its id.
     */
    private void retitle(String title) {
        ContentValues v = new ContentValues();
        v.put(Events.TITLE, title);
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, weekly), v, null, null);
    }

    @Test
    public void aChangeTheDeviceHasNotSeenComesDownOnRestore() {
        // The server receives the "daily standup" title. The device then stores version 3 and
        // reverts its own title, so the restore must bring the server title back down as one
        // update and keep the master's 10-minute reminder.
        new CalendarBackupTask(SyncTaskID.CALENDAR, app).start();
        retitle("daily standup");
        new CalendarBackupTask(SyncTaskID.CALENDAR, app).start();
        SettingTools.saveInt(app, "version", 3);
        retitle("standup");

        CalendarRestoreTask task = new CalendarRestoreTask(SyncTaskID.CALENDAR, app);
        task.start();
        assertEquals(0, task.getResult());
        assertEquals(1, task.getParams().getInt("countOfUpdate"));
        Event main = new CalendarDaoImpl(app).queryEventById(weekly);
        assertEquals("daily standup", main.getTitle());
        assertEquals(10, (int) main.getReminders().get(0).getMinute());
    }

    @Test
    public void aCancelBetweenStepsStopsTheLaterOnes() {
        final CalendarBackupTask task = new CalendarBackupTask(SyncTaskID.CALENDAR, app);
        task.setProgressListener(new ProgressListener() {
            public void onStart(Bundle params) {
            }

            public void onProgress(long current, long total, Bundle params) {
                // Cancels as soon as progress reaches ONGOING_ME_CHECKSUM_PRE. By then the
                // calendar record is already on the server, but no events or part events have gone
                // up, and the result is 1.
                if (params.getInt("progressstate") == AbsCalendarTask.ONGOING_ME_CHECKSUM_PRE) {
                    task.cancel();
                }
            }

            public void onSubProgress(long current, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
            }
        });
        task.start();
        assertEquals(1, task.getResult());
        assertEquals(1, CalendarServer.held(USER, "calendar").size());
        assertEquals(0, CalendarServer.held(USER, "event").size());
        assertEquals(0, CalendarServer.held(USER, "partevent").size());
    }
}
