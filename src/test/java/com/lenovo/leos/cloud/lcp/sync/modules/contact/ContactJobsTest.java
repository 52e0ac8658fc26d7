package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.ContactRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.ContactServer;

/** The contact jobs from their public entries, against the contacts provider and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    static final String USER = "cy@example.com";
    static final byte[] PHOTO = {1, 2, 3, 4, 5};
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
    }

    @Test
    public void backupSendsTheContactsThenOnlyTheChangeAndNothingGives110() {
        assertEquals(110, run(new ContactBackupTask(app)).getInt("result"));
        long friends = addGroup("Friends");
        long ann = addContact("Ann", "555-0101", "ann@example.com", friends, PHOTO);
        long bob = addContact("Bob", "555-0202", null, null, null);

        Bundle first = run(new ContactBackupTask(app));
        assertEquals(0, first.getInt("result"));
        assertEquals(2, first.getInt("countOfAdd"));
        assertNotNull(PrivateContactData.getContactSid(app, (int) ann, USER));

        updatePhone(bob, "555-0303");
        Bundle second = run(new ContactBackupTask(app));
        assertEquals(0, second.getInt("result"));
        assertEquals(0, second.getInt("countOfAdd"));
        assertEquals(1, second.getInt("countOfUpdate"));
    }

    @Test
    public void restoreBringsBackContactsGroupAndPhotoAndDeletesWhatTheServerDeleted() {
        long friends = addGroup("Friends");
        addContact("Ann", "555-0101", "ann@example.com", friends, PHOTO);
        long bob = addContact("Bob", "555-0202", null, null, null);
        assertEquals(0, run(new ContactBackupTask(app)).getInt("result"));
        String bobSid = PrivateContactData.getContactSid(app, (int) bob, USER);

        clearDevice();
        Bundle restored = run(new ContactRestoreTask(app));
        assertEquals(0, restored.getInt("result"));
        assertEquals(2, restored.getInt("countOfAdd"));
        long ann = rawContactOf("Ann");
        assertEquals("555-0101", column(ann, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"));
        String groupId = column(ann, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1");
        assertEquals("Friends", title(Long.parseLong(groupId)));
        assertArrayEquals(PHOTO, photo(ann));

        ContactServer.deleteContact(Long.parseLong(bobSid));
        assertEquals(0, run(new ContactRestoreTask(app)).getInt("result"));
        assertEquals(-1, rawContactOf("Bob"));
    }

    @Test
    public void localChecksumDeletesAnExactDuplicateAndMergesSameNameAndPhone() {
        long ann = addContact("Ann", "555-0101", null, null, null);
        long annWithPhoto = addContact("Ann", "555-0101", null, null, PHOTO);
        long annWithEmail = addContact("Ann", "555-0101", "ann@example.com", null, null);
        long bob = addContact("Bob", "555-0202", null, null, null);

        ContactChecksumBuilder.ChecksumResult result = new ContactChecksumBuilder(app, null).buidChecksum();
        assertEquals(1, deleted(ann));
        assertEquals(0, deleted(annWithPhoto));
        assertEquals(1, deleted(annWithEmail));
        assertEquals("ann@example.com", column(annWithPhoto, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1"));
        assertEquals(0, deleted(bob));
        assertEquals(2, result.allContactChecksumObjectMap.size());
    }

    @Test
    public void theServersSortingIsAppliedAsAddDupUpdateAndDelete() {
        long same = addContact("Ann", "555-0101", null, null, null);
        long changed = addContact("Bob", "555-0202", null, null, null);
        long goneOnServer = addContact("Cy", "555-0303", null, null, null);
        long goneHere = addContact("Di", "555-0404", null, null, null);
        assertEquals(4, run(new ContactBackupTask(app)).getInt("countOfAdd"));
        String sameSid = PrivateContactData.getContactSid(app, (int) same, USER);

        PrivateContactData.delContactSid(app, (int) same, USER);
        updatePhone(changed, "555-0222");
        ContactServer.deleteContact(Long.parseLong(PrivateContactData.getContactSid(app, (int) goneOnServer, USER)));
        cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, goneHere), null, null);
        addContact("Ed", "555-0505", null, null, null);

        Bundle second = run(new ContactBackupTask(app));
        assertEquals(0, second.getInt("result"));
        assertEquals(sameSid, PrivateContactData.getContactSid(app, (int) same, USER));
        assertEquals(2, second.getInt("countOfAdd"));
        assertEquals(1, second.getInt("countOfUpdate"));
        assertEquals(1, second.getInt("countOfDel"));
    }

    @Test
    public void cancellingARunningBackupGives1() {
        addContact("Ann", "555-0101", null, null, null);
        final ContactBackupTask task = new ContactBackupTask(app);
        task.setProgressListener(new ProgressListener() {
            public void onStart(Bundle params) {
                task.cancel();
            }

            public void onProgress(long progress, long max, Bundle params) {
            }

            public void onSubProgress(long progress, long max, Bundle params) {
            }

            public void onFinish(Bundle params) {
            }
        });
        assertEquals(1, run(task).getInt("result"));
    }

    @Test
    public void theChecksumIsDecimalAdlerAndCrcOfTheSortedFieldsAndIgnoresRowOrder() {
        assertArrayEquals(new String[] {"38600999", "891568578"}, ChecksumUtil.computeChecksum("abc"));
        List<Field> fields = new ArrayList<>();
        for (String[] kind : new String[][] {{"PHONE", "2", "555"}, {"EMAIL", "1", "a@b"}, {"NOTE", null, " "}}) {
            Field f = Field.newInstance(kind[0]);
            f.flag = kind[1];
            f.value = kind[2];
            fields.add(f);
        }
        ContactChecksumBuilder builder = new ContactChecksumBuilder(app, null);
        RawContact rc = new RawContact();
        String[] checksum = builder.computeChecksum(rc, new ArrayList<>(fields));
        assertArrayEquals(ChecksumUtil.computeChecksum("EMAIL:1:a@b\nPHONE:2:555\nstar:false\ncategorys:"), checksum);
        Collections.reverse(fields);
        assertArrayEquals(checksum, builder.computeChecksum(rc, fields));
        rc.starred = 1;
        assertNotEquals(checksum[1], builder.computeChecksum(rc, fields)[1]);

        CheckSumVO a = CheckSumVO.build(new RawContact(1, 7L), checksum, 1);
        CheckSumVO b = CheckSumVO.build(new RawContact(2, "8"), checksum, 0);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.crc = "0";
        assertNotEquals(a, b);
    }

    /** Runs a task as the SDK's API does and gives its final params. */
    static Bundle run(Task task) {
        task.start();
        return task.getParams();
    }

    long addGroup(String title) {
        ContentValues v = new ContentValues();
        v.put(Groups.TITLE, title);
        return ContentUris.parseId(cr.insert(Groups.CONTENT_URI, v));
    }

    long addContact(String name, String phone, String email, Long group, byte[] photo) {
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        addData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", name);
        addData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", phone, "data2", "2");
        if (email != null) {
            addData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email, "data2", "1");
        }
        if (group != null) {
            addData(id, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", String.valueOf(group));
        }
        if (photo != null) {
            ContentValues v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, id);
            v.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            v.put("data15", photo);
            cr.insert(Data.CONTENT_URI, v);
        }
        return id;
    }

    void addData(long rawContactId, String mimetype, String... columnsAndValues) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            v.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        cr.insert(Data.CONTENT_URI, v);
    }

    void updatePhone(long rawContactId, String phone) {
        ContentValues v = new ContentValues();
        v.put("data1", phone);
        cr.update(Data.CONTENT_URI, v, "raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawContactId), CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
    }

    /** A new phone: no contacts, no groups, nothing known of the server. */
    void clearDevice() {
        Uri raw = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        Uri groups = Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        cr.delete(raw, null, null);
        cr.delete(groups, null, null);
        PrivateContactData.clearContactSid(app, LSFUtil.getUserName(app));
    }

    /** The visible raw contact with this display name, -1 when none. */
    long rawContactOf(String name) {
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID}, "mimetype = ? AND data1 = ?",
                new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    String column(long rawContactId, String mimetype, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[] {column}, "raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawContactId), mimetype}, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values.size() == 1 ? values.get(0) : String.valueOf(values);
    }

    int deleted(long rawContactId) {
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {RawContacts.DELETED}, "_id = ?",
                new String[] {String.valueOf(rawContactId)}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    String title(long groupId) {
        try (Cursor c = cr.query(Groups.CONTENT_URI, new String[] {Groups.TITLE}, "_id = ? AND deleted = 0",
                new String[] {String.valueOf(groupId)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    byte[] photo(long rawContactId) {
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[] {"data15"}, "raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawContactId), CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }
}
