/*
 * Checks which modules the auto sync task plans and runs for contacts, SMS and calendar. setUp
 * signs in, stores the three module keys as true, and registers one listener per task id that
 * records "ID=result". It then resets the singleton, sets a parameter enabling all three modules,
 * and seeds 10 contacts, one SMS, and one calendar with one event. Server config is stored through
 * config. One test runs the task, checks the markers it leaves, and checks that unchanged data
 * triggers nothing more. The other turns single conditions off and on and reads the planned task
 * set from buildRunTask.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz.AutoSyncParameter.ParameterName;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.service.config.PosterDownloadRun;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.Host;
import stub.server.CloudFileServer;

@RunWith(RobolectricTestRunner.class)
public class LCPAutoSyncTaskTest {
    private static final String USER = "auto@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The queue holds up to 10 strings such as "CONTACT=0", one per module finish.
     */
    private final BlockingQueue<String> finished = new ArrayBlockingQueue<>(10);
    private LCPAutoSyncTask task;

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        for (String key : new String[] {"ONLINE_CONTACT_AUTO_BACKUP_KEY", "ONLINE_SMS_AUTO_BACKUP_KEY", "ONLINE_CALENDAR_AUTO_SYNC_KEY"}) {
            SettingTools.saveBoolean(app, key, true);
        }
        for (TaskID id : new TaskID[] {SyncTaskID.CONTACT, BackupTaskID.SMS, SyncTaskID.CALENDAR}) {
            // Registration through put is static and keyed by task id. The recorded text is the id
            // followed by "=" and the result, which is why "CONTACT=0" and similar strings are
            // expected.
            LCPAutoSyncTask.put(id, new ProgressListener() {
                public void onStart(Bundle params) {
                }

                public void onProgress(long current, long total, Bundle params) {
                }

                public void onSubProgress(long current, long total, Bundle params) {
                }

                public void onFinish(Bundle params) {
                    finished.add(id + "=" + params.getInt("result"));
                }
            });
        }
        // The singleton is cleared before getIntance, so the instance is built with this test's
        // application.
        forgetTask();
        task = LCPAutoSyncTask.getIntance(app);
        task.setAutoSyncParameter(new AutoSyncParameter().set(ParameterName.CONTACT, true).set(ParameterName.SMS, true)
                .set(ParameterName.CALENDAR, true));
        // Inserts 10 raw contacts, each with one structured-name data row whose data1 holds
        // "Contact i".
        for (int i = 0; i < 10; i++) {
            Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
            ContentValues name = new ContentValues();
            name.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
            name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put("data1", "Contact " + i);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        }
        ContentValues sms = new ContentValues();
        sms.put("address", "10086");
        // Because this is the only message, the same value is expected later under
        // CHECK_SMS_SUMTIME.
        sms.put("date", 1700000000000L);
        sms.put("type", 1);
        sms.put("body", "hello");
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        ContentValues calendar = new ContentValues();
        calendar.put("name", "home");
        calendar.put("account_name", USER);
        // The calendar's account name is the signed-in user.
        Uri cal = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        ContentValues event = new ContentValues();
        event.put("calendar_id", Long.parseLong(cal.getLastPathSegment()));
        event.put("title", "meeting");
        event.put("dtstart", 1700000000000L);
        // dtend is 3,600,000 ms, one hour, after dtstart.
        event.put("dtend", 1700003600000L);
        event.put("eventTimezone", "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /** The task keeps the first context it gets; each test's application is a new one. */
    @After
    public void forgetTask() throws Exception {
        // Sets the private static field "instance" to null through reflection, so the next
        // getIntance builds a new task.
        Field instance = LCPAutoSyncTask.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void config(boolean contact, boolean sms, boolean calendar) {
        // Stores the default "autoSyncConfig" with a null category: one entry per module with its
        // auto_sync flag and interval 60. For example, config(true, false, true) turns off only
        // sms.
        CloudFileServer.putDefault("autoSyncConfig", null, "{\"contact\":{\"auto_sync\":" + contact + ",\"interval\":60},"
                + "\"sms\":{\"auto_sync\":" + sms + ",\"interval\":60},\"calendar\":{\"auto_sync\":" + calendar + ",\"interval\":60}}");
    }

    @Test
    public void changedModulesAreBackedUpOneAfterAnotherAndNotAgainWhenNothingChanged() throws Exception {
        config(true, true, true);
        // The task is executed twice in a row. Three finishes are collected, and the empty poll
        // later shows the second call added none.
        task.execute();
        task.execute();
        Set<String> done = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each poll waits up to 30 s. Because the results go into a set, their order does not
            // matter.
            done.add(finished.poll(30, TimeUnit.SECONDS));
        }
        assertEquals(Set.of("CONTACT=0", "SMS=0", "CALENDAR=0"), done);
        assertNotEquals(-1L, SettingTools.readLong(app, "CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION", -1L));
        assertNotEquals(0L, SettingTools.readLong(app, "LAST_SMS_AUTO_BACKUP_TIME", 0L));
        assertEquals(1700000000000L, SettingTools.readLong(app, "CHECK_SMS_SUMTIME", 0L));
        assertNotEquals("", SettingTools.readString(app, "CALENDAR_CRC", ""));

        // The last backup times are reset to 0, so elapsed time does not hold anything back. With
        // the data unchanged, neither the earlier calls nor a new execute may finish anything.
        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", 0L);
        SettingTools.saveLong(app, "LAST_SMS_AUTO_BACKUP_TIME", 0L);
        SettingTools.saveLong(app, "LAST_CALENDAR_AUTO_BACKUP_TIME", 0L);
        assertNull(finished.poll(1, TimeUnit.SECONDS));
        task.execute();
        assertNull(finished.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void eachCheckStopsItsModule() throws Exception {
        config(true, true, true);
        // The poster run is started before the first plan, and all three modules are planned.
        PosterDownloadRun.getInstance(app).start();
        Set<TaskID> all = Set.of(SyncTaskID.CONTACT, BackupTaskID.SMS, SyncTaskID.CALENDAR);
        assertEquals(all, task.buildRunTask().keySet());

        // Each setting removes one module: SMS server config off, the calendar key off, and a
        // contact backup time of now. The plan is then empty.
        SettingTools.saveBoolean(app, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", false);
        SettingTools.saveBoolean(app, "ONLINE_CALENDAR_AUTO_SYNC_KEY", false);
        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
        assertEquals(Set.of(), task.buildRunTask().keySet());
        // After the poster run restarts, the calendar key is back on, the contact time is 0, the
        // SMS time equals the stored message's date, and one raw contact is deleted. Only CALENDAR
        // is planned.
        PosterDownloadRun.getInstance(app).start();
        SettingTools.saveBoolean(app, "ONLINE_CALENDAR_AUTO_SYNC_KEY", true);
        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", 0L);
        SettingTools.saveLong(app, "CHECK_SMS_SUMTIME", 1700000000000L);
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id=1", null);
        assertEquals(Set.of(SyncTaskID.CALENDAR), task.buildRunTask().keySet());

        // With no active network the plan is empty. After logout, and with a parameter that
        // enables only CONTACT_PHOTO, startCheckAndBackup returns false.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Set.of(), task.buildRunTask().keySet());
        PsUserServerToolkitL.logout(app);
        assertFalse(task.startCheckAndBackup());
        task.setAutoSyncParameter(new AutoSyncParameter().set(ParameterName.CONTACT_PHOTO, true));
        assertFalse(task.startCheckAndBackup());
    }
}
