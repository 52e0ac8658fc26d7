package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.ContactServer;
import stub.server.ContactSyncServer;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTaskTest {
    private static final String USER = "sync@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /** The resolver's answers by problem; a missing one is no answer. */
    private final Map<String, Object> answers = new HashMap<>();
    private final List<String> asked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
    }

    @Test
    public void twoWaySyncThroughTheSyncApiMeetsChangesOfBothSides() throws Exception {
        long ann = addContact("Ann", "5551");
        long bob = addContact("Bob", "5552");
        final BlockingQueue<Bundle> finished = new ArrayBlockingQueue<>(1);
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(SyncTaskID.CONTACT, new ProgressListener() {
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
        LCPSyncAPICloudImpl.getInstance(app).sync(SyncTaskID.CONTACT);
        Bundle first = finished.poll(60, TimeUnit.SECONDS);
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(SyncTaskID.CONTACT, null);
        assertEquals(0, first.getInt("result"));
        assertEquals(2, first.getInt("CONTACT_CLOUD_ADD"));
        assertEquals(Arrays.asList("Ann 5551", "Bob 5552"), ContactSyncServer.contacts(USER));

        setPhone(ann, "5559");
        addContact("Cat", "5553");
        ContactServer.deleteContact(Long.parseLong(sid(bob)));
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5559", "Cat 5553"), ContactSyncServer.contacts(USER));
        assertEquals(Arrays.asList("Ann 5559", "Cat 5553"), localContacts());
    }

    @Test
    public void localWinsUploadsThePhoneAndCloudWinsTakesTheServer() throws Exception {
        long ann = addContact("Ann", "5551");
        long bob = addContact("Bob", "5552");
        assertEquals(0, sync().getInt("result"));

        SettingTools.saveInt(app, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_LOCAL);
        setPhone(ann, "5559");
        ContactServer.deleteContact(Long.parseLong(sid(bob)));
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5559", "Bob 5552"), ContactSyncServer.contacts(USER));
        assertEquals(Arrays.asList("Ann 5559", "Bob 5552"), localContacts());

        SettingTools.saveInt(app, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_CLOUD);
        setPhone(ann, "5550");
        addContact("Cat", "5553");
        ContactServer.deleteContact(Long.parseLong(sid(bob)));
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5559"), ContactSyncServer.contacts(USER));
        assertEquals(Arrays.asList("Ann 5559"), localContacts());
        assertEquals(ContactSyncTask.CONTACT_RULE_AUTO, SettingTools.readInt(app, "CONTACT_SYNC_RULE", -1));
    }

    @Test
    public void backupThenRestoreBringsTheContactsBackToAnEmptyPhone() throws Exception {
        long ann = addContact("Ann", "5551");
        addContact("Bob", "5552");
        ContentValues group = new ContentValues();
        group.put("title", "Friends");
        long friends = ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, group));
        insertData(ann, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(friends));
        answers.put(ContactSyncTask.PROBLEM_SYNC_TYPE, ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5551 [Friends]", "Bob 5552"), ContactSyncServer.contacts(USER));
        assertTrue(SettingTools.readBoolean(app, "CONTACT_SYNC_TYPE", false));

        cr.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        assertEquals(Collections.emptyList(), localContacts());
        answers.put(ContactSyncTask.PROBLEM_SYNC_TYPE, ContactSyncTask.CONTACT_SYNC_TYPE_RESTORE);
        Bundle restored = sync();
        assertEquals(0, restored.getInt("result"));
        assertEquals(2, restored.getInt("CONTACT_LOCAL_ADD"));
        assertEquals(Arrays.asList("Ann 5551", "Bob 5552"), localContacts());
        assertEquals(Arrays.asList("Ann 5551 [Friends]", "Bob 5552"), ContactSyncServer.contacts(USER));
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"}, "mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
                Cursor g = cr.query(ContactsContract.Groups.CONTENT_URI, new String[] {"_id", "title"}, null, null, null)) {
            assertTrue(c.moveToNext() && g.moveToNext());
            assertEquals(g.getString(0), c.getString(0));
            assertEquals("Friends", g.getString(1));
        }
        assertTrue(!SettingTools.readBoolean(app, "CONTACT_SYNC_TYPE", true));
    }

    @Test
    public void twentyDeletionsWaitForTheUsersYes() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            ids.add(addContact("P" + i, "50" + i));
        }
        assertEquals(0, sync().getInt("result"));
        for (long id : ids.subList(1, 21)) {
            cr.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id), null, null);
        }
        answers.put(ContactSyncTask.PROBLEM_SYNC_RULE_CONTINUE, false);
        assertEquals(1, sync().getInt("result"));
        assertTrue(asked.contains(ContactSyncTask.PROBLEM_SYNC_RULE_CONTINUE));
        assertEquals(21, ContactSyncServer.contacts(USER).size());

        answers.put(ContactSyncTask.PROBLEM_SYNC_RULE_CONTINUE, true);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("P0 500"), ContactSyncServer.contacts(USER));
    }

    @Test
    public void aPhotoGoesUpAndComesBackUnlessPhotosAreOff() throws Exception {
        long ann = addContact("Ann", "5551");
        byte[] photo = {1, 2, 3, 4, 5};
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", ann);
        v.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        v.put("data15", photo);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        answers.put(ContactSyncTask.PROBLEM_SYNC_CONTACT_PHOTO, false);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5551"), ContactSyncServer.contacts(USER));

        answers.remove(ContactSyncTask.PROBLEM_SYNC_CONTACT_PHOTO);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5551 +photo"), ContactSyncServer.contacts(USER));

        cr.delete(ContactsContract.Data.CONTENT_URI, "mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
        Bundle back = sync();
        assertEquals(0, back.getInt("result"));
        assertEquals(1, back.getInt("PHOTO_LOCAL_ADD"));
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {"data15"}, "mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToNext());
            assertTrue(Arrays.equals(photo, c.getBlob(0)));
        }
    }

    @Test
    public void withTheServerUnchangedOnlyLocalVersionsCountElseChecksumsDo() throws Exception {
        long ann = addContact("Ann", "5551");
        long bob = addContact("Bob", "5552");
        assertEquals(2, sync().getInt("CONTACT_CLOUD_ADD"));
        setPhone(ann, "5551");
        assertEquals(1, sync().getInt("CONTACT_CLOUD_DIFF"));

        setPhone(ann, "5551");
        ContactServer.deleteContact(Long.parseLong(sid(bob)));
        Bundle checked = sync();
        assertEquals(0, checked.getInt("CONTACT_CLOUD_DIFF"));
        assertEquals(1, checked.getInt("CONTACT_LOCAL_DELETE"));
    }

    @Test
    public void aCancelledSyncEndsWithOne() throws Exception {
        addContact("Ann", "5551");
        final ContactSyncTask[] task = new ContactSyncTask[1];
        task[0] = new ContactSyncTask(app);
        task[0].setProblemResolver(new ProblemResolver() {
            public Object resolve(String problem, Map<String, Object> params) {
                task[0].cancel();
                return null;
            }
        });
        task[0].start();
        assertEquals(1, task[0].getResult());
        assertEquals(Collections.emptyList(), ContactSyncServer.contacts(USER));
    }

    private Bundle sync() throws InterruptedException {
        final BlockingQueue<Bundle> finished = new ArrayBlockingQueue<>(1);
        ContactSyncTask task = new ContactSyncTask(app);
        task.setProblemResolver(new ProblemResolver() {
            public Object resolve(String problem, Map<String, Object> params) {
                asked.add(problem);
                return answers.get(problem);
            }
        });
        task.setProgressListener(new ProgressListener() {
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
        task.start();
        return finished.poll(1, TimeUnit.SECONDS);
    }

    private long addContact(String name, String phone) {
        ContentValues raw = new ContentValues();
        raw.put("starred", 0);
        long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        insertData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        insertData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        return id;
    }

    private void insertData(long rawId, String mimetype, String data1) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", rawId);
        v.put("mimetype", mimetype);
        v.put("data1", data1);
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            v.put("data2", "2");
        }
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private void setPhone(long rawId, String phone) {
        ContentValues v = new ContentValues();
        v.put("data1", phone);
        cr.update(ContactsContract.Data.CONTENT_URI, v, "raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
    }

    private String sid(long rawId) {
        return PrivateContactData.getContactSid(app, (int) rawId, USER);
    }

    /** The device's visible contacts as "name phone...", sorted. */
    private List<String> localContacts() {
        Map<Long, String> names = new HashMap<>();
        Map<Long, List<String>> values = new HashMap<>();
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {"raw_contact_id", "mimetype", "data1"},
                null, null, null)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
                    names.put(id, c.getString(2));
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
                    values.computeIfAbsent(id, k -> new ArrayList<>()).add(c.getString(2));
                }
            }
        }
        List<String> list = new ArrayList<>();
        for (Map.Entry<Long, String> n : names.entrySet()) {
            List<String> v = values.getOrDefault(n.getKey(), new ArrayList<>());
            Collections.sort(v);
            v.add(0, n.getValue());
            list.add(String.join(" ", v));
        }
        Collections.sort(list);
        return list;
    }
}
