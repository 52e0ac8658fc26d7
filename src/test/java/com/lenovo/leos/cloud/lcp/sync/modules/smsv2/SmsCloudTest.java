/*
 * Tests SMS backup and restore end to end, starting from three local messages. run drives a job to
 * its finish bundle and answers its operate-type and choose-result questions. Tests check
 * countOfAdd, countOfUpdate and result in that bundle against the local provider count and the
 * messages SmsMmsServer holds for the user. Operate types 1 and 2 are passed for backups, and 3
 * and 4 for restores; 2 and 4 carry a choice. Other tests check the blacklist JSON and the paging
 * and filtering of the local and cloud lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.AbsSmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.SmsDistributedController;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedConversationRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.provider.TelephonyProvider;
import stub.server.SmsMmsServer;

@RunWith(RobolectricTestRunner.class)
public class SmsCloudTest {
    private static final String USER = "sms@example.com";
    /**
     * Every insert, count, update and delete in these tests goes through this URI.
     */
    private static final Uri SMS = Uri.parse("content://sms");
    /**
     * MARCH is earlier than APRIL. Messages added later are offset from one of them, so their
     * order against the setUp messages is fixed.
     */
    private static final long MARCH = 1709600000000L, APRIL = 1712700000000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        // The first two messages carry one number written in two forms. The conversation counts of
        // 2 later on show that these two are grouped together, apart from 10086. Bodies with %, a
        // comma and / let the filters be checked for literal matching.
        insert("+86 138-0000-0001", MARCH, 1, "see you at 5", 0);
        insert("13800000001", MARCH + 1000, 2, "ok, 50% off", 1);
        insert("10086", APRIL, 1, "bill a/b", 0);
    }

    private void insert(String address, long date, int type, String body, int locked) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", date);
        v.put("type", type);
        v.put("body", body);
        v.put("locked", locked);
        app.getContentResolver().insert(SMS, v);
    }

    /**
     * Counts every row the SMS provider returns, with no filter.
     */
    private int localCount() {
        try (Cursor c = app.getContentResolver().query(SMS, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Runs the SMS job of an id with the operate type (and choice): a backup through the sync API, a
     * restore through the task the API would make. The finish bundle.
     */
    private Bundle run(TaskID id, int type, SmsChooseResult choice) {
        // A one-element array so the anonymous listener can hand the bundle back to this method.
        final Bundle[] finish = new Bundle[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Answers only the operate-type and choose-result questions. Any other problem gets null.
        ProblemResolver resolver = (name, ctx) -> SmsDistributedController.PROBLEM_GET_SMS_OPERATE_TYPE.equals(name) ? type
                : AbsSmsChecksumTask.PROBLEM_GET_SMS_CHOOSE_RESULT.equals(name) ? choice : null;
        ProgressListener listener = new ProgressListener() {
            public void onStart(Bundle params) {}
            public void onProgress(long current, long total, Bundle params) {}
            public void onSubProgress(long current, long total, Bundle params) {}
            public void onFinish(Bundle params) {
                finish[0] = params;
                done.countDown();
            }
        };
        try {
            // A backup goes through the API and waits on the latch for up to 60 seconds. A restore
            // builds the controller directly and calls start on this thread. The code relies on
            // onFinish having fired before start returns, and the result in the bundle must match
            // getResult.
            if (id instanceof TaskID.BackupTaskID) {
                LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance(app);
                api.setProblemResolver(id, resolver);
                api.setProgressListenter(id, listener);
                api.backup((TaskID.BackupTaskID) id);
                assertTrue(done.await(60, TimeUnit.SECONDS));
            } else {
                SmsDistributedController task = new SmsDistributedController(app, id);
                task.setProblemResolver(resolver);
                task.setProgressListener(listener);
                task.start();
                assertEquals(finish[0].getInt("result"), task.getResult());
            }
        } catch (Exception e) {
            // Wraps checked failures so the test fails with the cause attached. The AssertionError
            // from assertTrue is an Error, so it passes through unchanged.
            throw new AssertionError(e);
        }
        return finish[0];
    }

    @Test
    public void conversationsAndChosenMessagesAreBackedUp() {
        // The first type-1 backup uploads all three messages. Repeating it adds none, because the
        // server already holds them.
        Bundle done = run(TaskID.BackupTaskID.SMS, 1, null);
        assertEquals(0, done.getInt("result"));
        assertEquals(3, done.getInt("countOfAdd"));
        assertEquals(3, SmsMmsServer.heldSms(USER).size());
        assertEquals(0, run(TaskID.BackupTaskID.SMS, 1, null).getInt("countOfAdd"));

        insert("10086", APRIL + 5000, 1, "bill c", 0);
        insert("10010", APRIL + 6000, 1, "other", 0);
        // Picks the messages dated from APRIL + 5000 on, which are the two just inserted. A type-2
        // backup with that choice uploads exactly those: 3 + 2 = 5 on the server.
        List<Sms> chosen = new SmsBackupManageImpl(app).querySms(APRIL + 5000, null, "", -1, 0);
        done = run(TaskID.BackupTaskID.SMS, 2, new SmsChooseResult(chosen));
        assertEquals(2, done.getInt("countOfAdd"));
        assertEquals(5, SmsMmsServer.heldSms(USER).size());
    }

    @Test
    public void conversationsAndFilteredCloudMessagesAreRestoredOnce() {
        run(TaskID.BackupTaskID.SMS, 1, null);
        // Empties the local store so the restore has something to add.
        app.getContentResolver().delete(SMS, null, null);
        assertEquals(3, run(TaskID.RestoreTaskID.SMS, 3, null).getInt("countOfAdd"));
        assertEquals(3, localCount());
        // A second full restore adds nothing, because all three messages are already local.
        assertEquals(0, run(TaskID.RestoreTaskID.SMS, 3, null).getInt("countOfAdd"));
        assertEquals(3, localCount());

        app.getContentResolver().delete(SMS, null, null);
        // With the filter "50%", only "ok, 50% off" is restored. Below, the same choice with null
        // in place of the empty list also restores that one message.
        Bundle done = run(TaskID.RestoreTaskID.SMS, 4, new SmsChooseResult(null, null, "50%", 1, Collections.emptyList()));
        assertEquals(1, done.getInt("countOfAdd"));
        assertEquals(1, localCount());

        app.getContentResolver().delete(SMS, null, null);
        done = run(TaskID.RestoreTaskID.SMS, 4, new SmsChooseResult(null, null, "50%", 1, null));
        assertEquals(1, done.getInt("countOfAdd"));

        // Replaces the sms provider with one that rejects every batch. The restore must then
        // finish with result 2 without throwing.
        Robolectric.setupContentProvider(RejectingTelephonyProvider.class, "sms");
        assertEquals(2, run(TaskID.RestoreTaskID.SMS, 3, null).getInt("result"));
    }

    /** The SMS provider when it rejects every batch, as a full disk makes it. */
    public static class RejectingTelephonyProvider extends TelephonyProvider {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
                throws OperationApplicationException {
            // Fails every batch, whatever it contains.
            throw new OperationApplicationException("disk full");
        }
    }

    @Test
    public void aChosenCloudConversationIsRestoredAloneAndOnce() throws Exception {
        run(TaskID.BackupTaskID.SMS, 1, null);
        app.getContentResolver().delete(SMS, null, null);
        List<SmsConversation> chosen = new ArrayList<>();
        // Keeps the cloud conversation whose address is 13800000001. The first two messages belong
        // to it, so restoring it adds 2.
        for (SmsConversation c : new SmsRestoreManageImpl(app, new HttpRequestMachine()).queryConversation(-1, 0)) {
            if ("13800000001".equals(c.getAddress())) {
                chosen.add(c);
            }
        }
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        // The first pass adds both messages. Between passes "see you at 5" is locked locally, so
        // the second pass adds none and counts one update. The local count stays 2 because 10086
        // was deleted and is not in the chosen conversation.
        for (int added : new int[] {2, 0}) {
            SelectedConversationRestoreTask task = new SelectedConversationRestoreTask(app, chosen, null);
            task.start();
            assertEquals(0, task.getResult());
            assertEquals(added, task.getParams().getInt("countOfAdd"));
            assertEquals(added == 0 ? 1 : 0, task.getParams().getInt("countOfUpdate"));
            assertEquals(2, localCount());
            app.getContentResolver().update(SMS, lock, "body = ?", new String[] {"see you at 5"});
        }
    }

    @Test
    public void aChangedMonthOfAPhoneGoesUpAgainAndOnlyTheChangeCounts() {
        run(TaskID.BackupTaskID.SMS, 1, null);
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        // Locks one message that is already backed up and adds a new one in the same conversation.
        // The next backup reports one add ("late") and one update.
        app.getContentResolver().update(SMS, lock, "body=?", new String[] {"see you at 5"});
        insert("13800000001", MARCH + 2000, 1, "late", 0);
        Bundle done = run(TaskID.BackupTaskID.SMS, 1, null);
        assertEquals(1, done.getInt("countOfAdd"));
        assertEquals(1, done.getInt("countOfUpdate"));

        // Deletes "late" locally and locks "bill a/b". The restore then adds "late" back and
        // counts one update, taking the local count from 3 to 4.
        app.getContentResolver().delete(SMS, "body=?", new String[] {"late"});
        app.getContentResolver().update(SMS, lock, "body=?", new String[] {"bill a/b"});
        done = run(TaskID.RestoreTaskID.SMS, 3, null);
        assertEquals(1, done.getInt("countOfAdd"));
        assertEquals(1, done.getInt("countOfUpdate"));
        assertEquals(4, localCount());
    }

    @Test
    public void blacklistMessagesBuildAndParse() {
        SmsBlackListRequest request = new SmsBlackListRequest();
        // The duplicate 10086 is sent once. The keys come out in the order type, add, del.
        request.add(Arrays.asList("10086", "10086", "10010"));
        request.del(Collections.singletonList("95555"));
        assertEquals("{\"type\":\"sms\",\"add\":[\"10086\",\"10010\"],\"del\":[\"95555\"]}", request.toString());
        // The result field and the data array are read from the response JSON.
        SmsBlackListResponse response = new SmsBlackListResponse("{\"result\":0,\"data\":[\"10086\"]}");
        assertEquals(0, response.getResult());
        assertEquals(Collections.singletonList("10086"), response.getAllData());
    }

    @Test
    public void localAndCloudListsPageAndFilter() throws Exception {
        SmsBackupManageImpl local = new SmsBackupManageImpl(app);
        // Filter text is matched literally. "%" and "/" match only their own message, and "a_b"
        // matches nothing, so "_" does not act as a wildcard.
        assertEquals(3, local.querySmsSize(null, null, ""));
        assertEquals(1, local.querySmsSize(null, null, "50%"));
        assertEquals(1, local.querySmsSize(null, null, "a/b"));
        assertEquals(0, local.querySmsSize(null, null, "a_b"));
        // Both ends of the date range are included: MARCH and MARCH + 1000 each count.
        assertEquals(2, local.querySmsSize(MARCH, MARCH + 1000, null));
        assertEquals("ok, 50% off", local.querySms(null, null, "", 1, 0).get(0).getBody());
        assertEquals(Arrays.asList("see you at 5"), bodies(local.querySms(null, null, "", 2, 2)));
        // Three messages make two conversations, because the two forms of one number group
        // together.
        assertEquals(2, local.queryConversation(-1, 0).size());

        run(TaskID.BackupTaskID.SMS, 1, null);
        SmsRestoreManageImpl cloud = new SmsRestoreManageImpl(app, new HttpRequestMachine());
        // After a backup, the cloud list answers the same filters with the same counts as the
        // local one.
        assertEquals(3, cloud.querySmsSize(null, null, ""));
        assertEquals(1, cloud.querySmsSize(null, null, "50%"));
        // The upper bound APRIL - 1 leaves out the April message.
        assertEquals(Arrays.asList("ok, 50% off"), bodies(cloud.querySms(null, APRIL - 1, "", 1, 0)));
        assertEquals(2, cloud.queryConversation(-1, 0).size());
    }

    /**
     * Collects the bodies in list order so they can be compared with one assertEquals.
     */
    private static List<String> bodies(List<Sms> list) {
        String[] b = new String[list.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = list.get(i).getBody();
        }
        return Arrays.asList(b);
    }
}
