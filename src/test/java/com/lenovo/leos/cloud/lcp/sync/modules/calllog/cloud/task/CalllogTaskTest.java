/*
 * Exercises call-log backup and restore for one logged-in account. It inserts calls into the
 * call-log provider and checks what CalllogUtils reports as held on the server. One test backs up
 * through the sync API and waits for the finish bundle; the others call start() on
 * CalllogBackupTask or CalllogRestoreTask directly. The compare and checksum requests are also
 * checked on their own, including how calls are grouped by month and number and how identical
 * calls are counted.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CallLog.Calls;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class CalllogTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Bundle> finished = new ArrayBlockingQueue<>(4);
    /**
     * Two fixed local times exactly one calendar month apart, both at noon on the 10th.
     */
    private final long jan = at(2024, Calendar.JANUARY);
    private final long feb = at(2024, Calendar.FEBRUARY);

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "calls@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "calls@example.com", "pw1");
    }

    private static long at(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and the value
        // depends only on year, month and local time zone.
        c.clear();
        c.set(year, month, 10, 12, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inserts one call of the given number, type and time, always with a 30-second duration.
     */
    private void call(String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        v.put(Calls.DURATION, 30);
        app.getContentResolver().insert(Calls.CONTENT_URI, v);
    }

    /**
     * The dao returns the count as a string, with no selection, so every local call is counted.
     */
    private int localCount() {
        return Integer.parseInt(new com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl()
                .getCalllogCount(app, null, null));
    }

    /**
     * Waits up to 30 seconds for the finish bundle and returns null if none came.
     */
    private Bundle backupThroughTheSyncApi() throws Exception {
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(BackupTaskID.CALLLOG, new ProgressListener() {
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
        LCPSyncAPICloudImpl.getInstance(app).backup(BackupTaskID.CALLLOG);
        return finished.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void callsOnTheDeviceEndUpOnTheServerAndOnlyNewOnesGoTheSecondTime() throws Exception {
        call("100", 1, jan);
        call("200", 2, jan + 5000);
        Bundle first = backupThroughTheSyncApi();
        assertEquals(0, first.getInt("result"));
        assertEquals(2, first.getInt("countOfAdd"));

        // A new January call to 300 and a February call to 100 are added after the first backup.
        // The compare lists only month "202401" with phone 300 as the device's change, flags
        // device-side adds and no server-side adds, and the second backup then adds both new
        // calls, for 4 on the server.
        call("300", 3, jan + 9000);
        call("100", 1, feb);
        CalllogChecksumResponse answer = new CalllogBackupTask(app).doCallogCompare();
        assertEquals("[{\"month\":\"202401\",\"phone\":[\"300\"]}]", answer.getDiff().toString());
        assertTrue(answer.hasCAdd());
        assertFalse(answer.hasSAdd());
        Bundle second = backupThroughTheSyncApi();
        assertEquals(0, second.getInt("result"));
        assertEquals(2, second.getInt("countOfAdd"));
        assertEquals(4, CalllogUtils.doQueryCloudCalllogNumber(app));
    }

    @Test
    public void anEmptyCallLogIsNotSent() {
        CalllogBackupTask task = new CalllogBackupTask(app);
        task.start();
        // An empty call log ends with result 110 and nothing is sent.
        assertEquals(110, task.getResult());
        assertEquals(0, CalllogUtils.doQueryCloudCalllogNumber(app));
    }

    @Test
    public void clearedCallsComeBackOnRestoreAndDuplicatesAreRemoved() throws Exception {
        call("100", 1, jan);
        call("200", 2, jan + 5000);
        call("300", 1, feb);
        new CalllogBackupTask(app).start();
        // Keeps only the January call to 100 and then inserts an identical one, so the restore
        // must add the two missing calls and still end with 3 local calls, matching the 3 on the
        // server.
        app.getContentResolver().delete(Calls.CONTENT_URI, "number<>?", new String[] {"100"});
        call("100", 1, jan);

        CalllogRestoreTask restore = new CalllogRestoreTask(app);
        restore.start();
        assertEquals(0, restore.getResult());
        assertEquals(2, restore.getParams().getInt("countOfAdd"));
        assertEquals(3, localCount());
        assertEquals(3, CalllogUtils.doQueryCloudCalllogNumber(app));
    }

    @Test
    public void theChecksumGroupsCallsByMonthThenNumber() throws Exception {
        // Five rows are inserted with 200 first. In the request January comes before February, and
        // within January 100 comes before 200, so the order does not follow insertion.
        call("200", 2, jan + 5000);
        call("100", 1, jan);
        call("100", 1, jan);
        call("100", 3, jan + 7000);
        call("100", 1, feb);

        JSONArray months = new JSONObject(new CalllogBackupTask(app).buildGroupCheckSumRequest(app).toString())
                .getJSONArray("data");
        assertEquals(2, months.length());
        JSONObject january = months.getJSONObject(0);
        assertEquals(new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date(jan)), january.get("month"));
        JSONArray numbers = january.getJSONArray("data");
        assertEquals("100", numbers.getJSONObject(0).get("phone"));
        // Of the three January rows for 100, the two identical ones count once: nums is 2 and
        // timesum is jan + (jan + 7000). The later local count of 4 from five inserts shows that
        // the duplicate row is gone.
        assertEquals(2, numbers.getJSONObject(0).getInt("nums"));
        assertEquals(2 * jan + 7000, numbers.getJSONObject(0).getLong("timesum"));
        assertEquals("200", numbers.getJSONObject(1).get("phone"));
        assertEquals(1, months.getJSONObject(1).getJSONArray("data").getJSONObject(0).getInt("nums"));
        assertEquals(4, localCount());
    }
}
