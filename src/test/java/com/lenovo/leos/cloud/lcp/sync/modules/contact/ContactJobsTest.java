/*
 * Robolectric tests that drive the contact jobs: backup and restore against a contact server, the
 * local checksum and duplicate merge, the DAOs, the photo stream upload and download, and
 * cancellation. Helpers inherited from ContactsOnDevice add contacts and groups and read them
 * back. run executes a task and returns its result Bundle, whose result, countOfAdd, countOfUpdate
 * and countOfDel keys the tests check. Where provider writes must fail, RejectingContactsProvider
 * is registered for com.android.contacts, and its static refused field names the path it turns
 * away.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploaderPool;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.ContactRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PhoneRawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.ContactServer;

/** The contact jobs from their public entries, against the contacts provider and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest extends ContactsOnDevice {
    @Test
    public void backupSendsTheContactsThenOnlyTheChangeAndNothingGives110() {
        // With no contacts on the device, backup answers 110 before sending anything.
        assertEquals(110, run(new ContactBackupTask(app)).getInt("result"));
        long friends = addGroup("Friends");
        long ann = addContact("Ann", "555-0101", "ann@example.com", friends, PHOTO);
        long bob = addContact("Bob", "555-0202", null, null, null);

        // The first backup sends both contacts as adds, and Ann's local id is mapped to a server
        // sid.
        Bundle first = run(new ContactBackupTask(app));
        assertEquals(0, first.getInt("result"));
        assertEquals(2, first.getInt("countOfAdd"));
        assertNotNull(PrivateContactData.getContactSid(app, (int) ann, USER));

        // Only Bob's changed phone goes up next time: one update and no adds.
        updatePhone(bob, "555-0303");
        Bundle second = run(new ContactBackupTask(app));
        assertEquals(0, second.getInt("result"));
        assertEquals(0, second.getInt("countOfAdd"));
        assertEquals(1, second.getInt("countOfUpdate"));
    }

    @Test
    public void restoreBringsBackContactsGroupAndPhotoAndDeletesWhatTheServerDeleted() {
        // refused is static and outlives earlier tests, so it is reset to null here, which lets
        // every write through until a path is set.
        Robolectric.setupContentProvider(RejectingContactsProvider.class, "com.android.contacts");
        RejectingContactsProvider.refused = null;
        long friends = addGroup("Friends");
        addContact("Ann", "555-0101", "ann@example.com", friends, PHOTO);
        long bob = addContact("Bob", "555-0202", null, null, null);
        assertEquals(0, run(new ContactBackupTask(app)).getInt("result"));
        String bobSid = PrivateContactData.getContactSid(app, (int) bob, USER);

        // After the device is emptied, restore adds both contacts back, with Ann's phone, her
        // membership in a group titled Friends, and her photo bytes.
        clearDevice();
        Bundle restored = run(new ContactRestoreTask(app));
        assertEquals(0, restored.getInt("result"));
        assertEquals(2, restored.getInt("countOfAdd"));
        long ann = rawContactOf("Ann");
        assertEquals("555-0101", column(ann, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1"));
        String groupId = column(ann, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1");
        assertEquals("Friends", title(Long.parseLong(groupId)));
        assertArrayEquals(PHOTO, photo(ann));

        // Once the server deletes Bob, the next restore deletes him locally too. rawContactOf
        // answers -1 when no raw contact has the name.
        ContactServer.deleteContact(Long.parseLong(bobSid));
        assertEquals(0, run(new ContactRestoreTask(app)).getInt("result"));
        assertEquals(-1, rawContactOf("Bob"));

        // Each refused path is given real work first. Deleting the photos makes restore write data
        // rows, renaming the group to Pals makes it fix a group, and clearing the device makes it
        // insert raw contacts. In each case the refused write makes the job answer 2.
        cr.delete(Data.CONTENT_URI, "mimetype = ?", new String[] {CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
        RejectingContactsProvider.refused = "/data";
        assertEquals(2, run(new ContactRestoreTask(app)).getInt("result"));
        ContentValues renamed = new ContentValues();
        renamed.put(Groups.TITLE, "Pals");
        cr.update(Groups.CONTENT_URI, renamed, null, null);
        RejectingContactsProvider.refused = "/groups";
        assertEquals(2, run(new ContactRestoreTask(app)).getInt("result"));
        RejectingContactsProvider.refused = "/raw_contacts";
        clearDevice();
        assertEquals(2, run(new ContactRestoreTask(app)).getInt("result"));
    }

    @Test
    public void localChecksumDeletesAnExactDuplicateAndMergesSameNameAndPhone() {
        long ann = addContact("Ann", "555-0101", null, null, null);
        long annWithPhoto = addContact("Ann", "555-0101", null, null, PHOTO);
        long annWithEmail = addContact("Ann", "555-0101", "ann@example.com", null, null);
        long bob = addContact("Bob", "555-0202", null, null, null);

        // Three Ann contacts share name and phone. The one with the photo is kept: the plain copy
        // is deleted, and the email copy is deleted after its email moves onto the kept one. Bob
        // is untouched, which leaves two checksum entries.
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

        // Ann loses only her local sid mapping, Bob's phone changes, Cy is deleted on the server,
        // Di is deleted on the device, and Ed is new.
        PrivateContactData.delContactSid(app, (int) same, USER);
        updatePhone(changed, "555-0222");
        ContactServer.deleteContact(Long.parseLong(PrivateContactData.getContactSid(app, (int) goneOnServer, USER)));
        cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, goneHere), null, null);
        addContact("Ed", "555-0505", null, null, null);

        // The server's sorting shows in the counts. Ann is matched as a duplicate and gets her old
        // sid back, Ed and Cy (still on the device) are the two adds, Bob is the update, and Di is
        // the delete.
        Bundle second = run(new ContactBackupTask(app));
        assertEquals(0, second.getInt("result"));
        assertEquals(sameSid, PrivateContactData.getContactSid(app, (int) same, USER));
        assertEquals(2, second.getInt("countOfAdd"));
        assertEquals(1, second.getInt("countOfUpdate"));
        assertEquals(1, second.getInt("countOfDel"));
    }

    @Test
    public void phoneDaoLeavesOutExcludedAccountsAndGroupsFollowTheSimCardOption() {
        addContact("Ann", "555-0101", null, null, null);
        long google = addContact("Bob", "555-0202", null, null, null);
        // Moves Bob and the Work group to another account. RawContactDaoImpl still counts and
        // finds Bob, while PhoneRawContactDaoImpl leaves that account out.
        setAccount(RawContacts.CONTENT_URI, google);
        setAccount(Groups.CONTENT_URI, addGroup("Work"));
        assertEquals(2, new RawContactDaoImpl(app).queryLocalContactNumber());
        assertEquals(1, new PhoneRawContactDaoImpl(app).queryLocalContactNumber());
        assertEquals("Bob", new RawContactDaoImpl(app).getRawContactByPhoneNo("555-0202").displayName);
        assertEquals(null, new PhoneRawContactDaoImpl(app).getRawContactByPhoneNo("555-0202"));
        assertNotNull(new GroupDaoImpl(app, USER).queryGroupByTitle("Work"));
        // Turning the SIM card option off hides the Work group and makes BizFactory hand out
        // PhoneRawContactDaoImpl. The global option is set back in finally so later tests see it
        // on.
        LCPOptions.I().backupSimCardContact(false);
        try {
            assertEquals(null, new GroupDaoImpl(app, USER).queryGroupByTitle("Work"));
            assertTrue(BizFactory.newRawContactDao(app) instanceof PhoneRawContactDaoImpl);
        } finally {
            LCPOptions.I().backupSimCardContact(true);
        }
    }

    @Test
    public void photoUploadersStoreWhatTheDownloaderGetsBack() throws Exception {
        PhotoStreamUploaderPool pool = new PhotoStreamUploaderPool(app);
        // Two photos are queued, one with a second id ("77") and one with null, and flush answers
        // 0. The downloader must then return both byte arrays keyed by their sids.
        pool.addMimeItem("3000000001", "77", new ByteArrayInputStream(PHOTO), 0);
        pool.addMimeItem("3000000002", null, new ByteArrayInputStream(new byte[] {9}), 1);
        assertEquals(0, pool.flush());
        ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest("device");
        request.addPortrait("3000000001");
        request.addPortrait("3000000002");
        PhotoStreamDownloaderV2 downloader = new PhotoStreamDownloaderV2(app);
        downloader.setRequestBody(request);
        final Map<String, byte[]> photos = new HashMap<>();
        downloader.setVisitor((sid, bytes) -> photos.put(sid, bytes));
        downloader.execute();
        assertArrayEquals(PHOTO, photos.get("3000000001"));
        assertArrayEquals(new byte[] {9}, photos.get("3000000002"));
        // Once the server answers result 1 with error "full", flushing a further photo answers 3.
        server.route("v5/stream/photobackup.action", ex -> ex.reply(200, "{\"result\":1,\"error\":\"full\"}"));
        pool.addMimeItem("3000000003", null, new ByteArrayInputStream(PHOTO), 0);
        assertEquals(3, pool.flush());

        // The direct uploader reports result 0 and a stored length equal to PHOTO's.
        PhotoStreamUploaderV2 uploader = new PhotoStreamUploaderV2(app);
        uploader.addEntity("3000000001", new ByteArrayInputStream(PHOTO));
        BatchResult stored = uploader.execute(true);
        assertEquals(0, stored.getResult());
        assertEquals(PHOTO.length, stored.getResultList().get(0).getLength());
    }

    @Test
    public void cancellingARunningBackupGives1() {
        addContact("Ann", "555-0101", null, null, null);
        final ContactBackupTask task = new ContactBackupTask(app);
        // Cancelling from onStart, the first callback, stops the running backup, and the job
        // answers 1.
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
        // The checksum of "abc" is pinned as two decimal strings.
        assertArrayEquals(new String[] {"38600999", "891568578"}, ChecksumUtil.computeChecksum("abc"));
        List<Field> fields = new ArrayList<>();
        // The blank NOTE field is left out. The text that is summed is the remaining fields as
        // type:flag:value lines in sorted order, followed by the star and categorys lines.
        // Reversing the field order therefore gives the same result, while starring the contact
        // changes the second value.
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

        // CheckSumVO equality and hash follow the checksum alone. The differing raw contact ids
        // and third arguments still compare equal, but changing crc breaks equality.
        CheckSumVO a = CheckSumVO.build(new RawContact(1, 7L), checksum, 1);
        CheckSumVO b = CheckSumVO.build(new RawContact(2, "8"), checksum, 0);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.crc = "0";
        assertNotEquals(a, b);
    }
}
