/*
 * These tests check the two-way contact sync against the device contacts provider and a stub
 * contact server. Each test builds contacts with helpers inherited from ContactsOnDevice, then
 * runs a sync, usually through sync(). sync() creates a fresh ContactSyncTask whose problem
 * resolver records each question in asked and answers from answers. The test then compares the
 * server's "name phone [group] +photo" strings with localContacts() and the counters in the result
 * bundle, where result 0 means success and 1 means stopped. JUnit makes a new instance for each
 * test, so both collections start empty in every test.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.ContactServer;
import stub.server.ContactSyncServer;

/** The two-way contact sync (ContactSyncTask) against the contacts provider and the contact server. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTaskTest extends ContactsOnDevice {
    /** The resolver's answers by problem; a missing one is no answer. */
    private final Map<String, Object> answers = new HashMap<>();
    /**
     * Every problem the resolver was asked, in the order asked, repeats included, so a test can
     * check that a question came up.
     */
    private final List<String> asked = new ArrayList<>();

    /**
     * The first sync goes through the LCPSyncAPICloudImpl singleton rather than sync(), so its end
     * is only seen through the listener's onFinish.
     */
    @Test
    public void twoWaySyncThroughTheSyncApiMeetsChangesOfBothSides() throws Exception {
        long ann = addContact("Ann", "5551", null, null, null);
        long bob = addContact("Bob", "5552", null, null, null);
        // A capacity of one is enough because only the finish of this first run is awaited.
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
        // sync() does not block here, so the test waits on the queue for up to 60 seconds; a
        // timeout leaves first null and the test then fails.
        LCPSyncAPICloudImpl.getInstance(app).sync(SyncTaskID.CONTACT);
        Bundle first = finished.poll(60, TimeUnit.SECONDS);
        // The listener is removed so that the singleton does not keep it after this run.
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(SyncTaskID.CONTACT, null);
        assertEquals(0, first.getInt("result"));
        // Both phone contacts are new to the server on the first sync, so the cloud-add count is
        // 2.
        assertEquals(2, first.getInt("CONTACT_CLOUD_ADD"));
        assertEquals(Arrays.asList("Ann 5551", "Bob 5552"), ContactSyncServer.contacts(USER));

        // Three changes before the second sync: Ann's phone is edited on the device, Cat is added
        // to the device in group Friends, and Bob is deleted on the server. The sync must apply
        // each change to the other side.
        updatePhone(ann, "5559");
        addContact("Cat", "5553", null, addGroup("Friends"), null);
        ContactServer.deleteContact(sid(bob));
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5559", "Cat 5553 [Friends]"), ContactSyncServer.contacts(USER));
        // The local list shows no group because localContacts() prints only name and phone. Bob's
        // server deletion removed him from the phone as well.
        assertEquals(Arrays.asList("Ann 5559", "Cat 5553"), localContacts());
    }

    @Test
    public void localWinsUploadsThePhoneAndCloudWinsTakesTheServer() throws Exception {
        long ann = addContact("Ann", "5551", null, null, null);
        long bob = addContact("Bob", "5552", null, null, null);
        assertEquals(0, sync().getInt("result"));

        // Under the local rule the phone's state wins. Bob, deleted only on the server, is
        // uploaded again, and Ann's new phone replaces the server copy.
        SettingTools.saveInt(app, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_LOCAL);
        updatePhone(ann, "5559");
        ContactServer.deleteContact(sid(bob));
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5559", "Bob 5552"), ContactSyncServer.contacts(USER));
        assertEquals(Arrays.asList("Ann 5559", "Bob 5552"), localContacts());

        // Under the cloud rule the server's state wins. Ann's local edit to 5550 is overwritten
        // back to 5559, Cat is never uploaded and is removed locally, and Bob's server deletion
        // removes him from the phone.
        SettingTools.saveInt(app, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_CLOUD);
        updatePhone(ann, "5550");
        addContact("Cat", "5553", null, null, null);
        ContactServer.deleteContact(sid(bob));
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5559"), ContactSyncServer.contacts(USER));
        assertEquals(Arrays.asList("Ann 5559"), localContacts());
        // After the cloud-rule sync the stored rule reads back as CONTACT_RULE_AUTO. The -1
        // default would show up if the setting had been removed instead.
        assertEquals(ContactSyncTask.CONTACT_RULE_AUTO, SettingTools.readInt(app, "CONTACT_SYNC_RULE", -1));
    }

    @Test
    public void backupThenRestoreBringsContactsAndGroupsBackToAnEmptyPhone() throws Exception {
        addContact("Ann", "5551", null, addGroup("Friends"), null);
        addContact("Bob", "5552", null, null, null);
        // The resolver answers the sync-type question with backup, so the device contacts, with
        // Ann's group, are written to the server.
        answers.put(ContactSyncTask.PROBLEM_SYNC_TYPE, ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5551 [Friends]", "Bob 5552"), ContactSyncServer.contacts(USER));
        // After a backup the CONTACT_SYNC_TYPE flag is true. After the restore below it reads
        // false, and its default of true would hide a missing value.
        assertTrue(SettingTools.readBoolean(app, "CONTACT_SYNC_TYPE", false));

        clearDevice();
        // With the phone cleared, the restore answer has to rebuild both contacts from the server,
        // counted as two local adds.
        answers.put(ContactSyncTask.PROBLEM_SYNC_TYPE, ContactSyncTask.CONTACT_SYNC_TYPE_RESTORE);
        Bundle restored = sync();
        assertEquals(0, restored.getInt("result"));
        assertEquals(2, restored.getInt("CONTACT_LOCAL_ADD"));
        assertEquals(Arrays.asList("Ann 5551", "Bob 5552"), localContacts());
        // The group-membership row's data1 holds the local group row id as text. It is parsed and
        // turned into a title, which shows that the group was recreated and linked.
        String group = column(rawContactOf("Ann"), CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1");
        assertEquals("Friends", title(Long.parseLong(group)));
        assertFalse(SettingTools.readBoolean(app, "CONTACT_SYNC_TYPE", true));
    }

    @Test
    public void twentyDeletionsWaitForTheUsersYes() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Creates 21 contacts, P0 with 500 up to P20 with 5020, and uploads them in one sync.
        for (int i = 0; i < 21; i++) {
            ids.add(addContact("P" + i, "50" + i, null, null, null));
        }
        assertEquals(0, sync().getInt("result"));
        // Deletes 20 of them on the device, keeping only P0, which is enough to make the sync ask
        // before carrying out the deletions.
        for (long id : ids.subList(1, 21)) {
            cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
        }
        // A "no" to PROBLEM_SYNC_RULE_CONTINUE stops the sync with result 1, and none of the
        // deletions reaches the server.
        answers.put(ContactSyncTask.PROBLEM_SYNC_RULE_CONTINUE, false);
        assertEquals(1, sync().getInt("result"));
        assertTrue(asked.contains(ContactSyncTask.PROBLEM_SYNC_RULE_CONTINUE));
        assertEquals(21, ContactSyncServer.contacts(USER).size());

        // Running again with "yes" carries out the same 20 deletions, leaving only P0 on the
        // server.
        answers.put(ContactSyncTask.PROBLEM_SYNC_RULE_CONTINUE, true);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("P0 500"), ContactSyncServer.contacts(USER));
    }

    @Test
    public void aPhotoGoesUpAndComesBackUnlessPhotosAreOff() throws Exception {
        long ann = addContact("Ann", "5551", null, null, PHOTO);
        // Answering false to the photo question uploads the contact without its photo. Removing
        // the answer makes the resolver return null on the next sync, and the photo is then
        // uploaded.
        answers.put(ContactSyncTask.PROBLEM_SYNC_CONTACT_PHOTO, false);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5551"), ContactSyncServer.contacts(USER));

        answers.remove(ContactSyncTask.PROBLEM_SYNC_CONTACT_PHOTO);
        assertEquals(0, sync().getInt("result"));
        assertEquals(Arrays.asList("Ann 5551 +photo"), ContactSyncServer.contacts(USER));

        // Deletes every photo row on the device. The next sync must download Ann's photo again,
        // counted in PHOTO_LOCAL_ADD, and it must match the original bytes.
        cr.delete(Data.CONTENT_URI, "mimetype = ?", new String[] {CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
        Bundle back = sync();
        assertEquals(0, back.getInt("result"));
        assertEquals(1, back.getInt("PHOTO_LOCAL_ADD"));
        assertArrayEquals(PHOTO, photo(ann));
    }

    @Test
    public void withTheServerUnchangedOnlyLocalVersionsCountElseChecksumsDo() throws Exception {
        long ann = addContact("Ann", "5551", null, null, null);
        long bob = addContact("Bob", "5552", null, null, null);
        assertEquals(2, sync().getInt("CONTACT_CLOUD_ADD"));
        // Writes the same phone number again, which changes the contact's local version but not
        // its content. With the server unchanged, that version change alone counts as one cloud
        // diff.
        updatePhone(ann, "5551");
        assertEquals(1, sync().getInt("CONTACT_CLOUD_DIFF"));

        // The same no-op edit is made again, but this time the server also changes (Bob is
        // deleted). Contents are then compared, so Ann shows no diff, and Bob's deletion comes
        // back as one local delete.
        updatePhone(ann, "5551");
        ContactServer.deleteContact(sid(bob));
        Bundle checked = sync();
        assertEquals(0, checked.getInt("CONTACT_CLOUD_DIFF"));
        assertEquals(1, checked.getInt("CONTACT_LOCAL_DELETE"));
    }

    @Test
    public void aCancelledSyncEndsWithOne() throws Exception {
        addContact("Ann", "5551", null, null, null);
        final ContactSyncTask task = new ContactSyncTask(app);
        // The resolver cancels the task on the first question it gets and gives no answer. The
        // sync ends with 1 and nothing reaches the server, because a question is asked before any
        // upload.
        task.setProblemResolver(new ProblemResolver() {
            public Object resolve(String problem, Map<String, Object> params) {
                task.cancel();
                return null;
            }
        });
        assertEquals(1, run(task).getInt("result"));
        assertEquals(Collections.emptyList(), ContactSyncServer.contacts(USER));
    }

    /**
     * Each call uses a new task with the shared answers and asked. A problem with no entry in
     * answers gets null.
     */
    private Bundle sync() {
        ContactSyncTask task = new ContactSyncTask(app);
        task.setProblemResolver(new ProblemResolver() {
            public Object resolve(String problem, Map<String, Object> params) {
                asked.add(problem);
                return answers.get(problem);
            }
        });
        return run(task);
    }

    private long sid(long rawContactId) {
        // The raw contact id is narrowed to int for the PrivateContactData lookup. The server id
        // it returns as a string is parsed to a long for ContactServer.
        return Long.parseLong(PrivateContactData.getContactSid(app, (int) rawContactId, USER));
    }

    /** The device's visible contacts as "name phone", sorted. */
    private List<String> localContacts() {
        List<String> list = new ArrayList<>();
        // Walks the structured-name rows, where data1 is the display name, and looks up each raw
        // contact's phone data1 through column(). Each device contact with a name row gives one
        // "name phone" entry.
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID, "data1"}, "mimetype = ?",
                new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) {
                String phone = column(c.getLong(0), CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1");
                list.add(c.getString(1) + " " + phone);
            }
        }
        // Sorting makes the comparison independent of the order the provider returns rows in.
        Collections.sort(list);
        return list;
    }
}
