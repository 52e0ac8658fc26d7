/*
 * Sets up and inspects contacts on a test device. Each test starts with a new server from
 * Host.setUp and a user who is registered and logged in. The writers put rows into the groups,
 * raw-contact and data tables through the app's ContentResolver. The readers query those tables
 * back, and each one closes its cursor. clearDevice empties both tables as a sync adapter and
 * drops the server ids stored for the current user name. RejectingContactsProvider lets a test
 * make batched writes fail by URI path.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.provider.ContactsProvider;
import stub.server.LoopbackServer;

/** A signed-in user's device with the contacts provider and server stand-ins, and its contacts. */
public abstract class ContactsOnDevice {
    /**
     * The account that every setUp registers and then logs in, with the same password in both
     * calls.
     */
    static final String USER = "cy@example.com";
    /**
     * A small blob for the data15 column of a photo row, the column that photo() reads back.
     */
    static final byte[] PHOTO = {1, 2, 3, 4, 5};
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();
    /**
     * Set again on each setUp to the server that Host.setUp returns.
     */
    LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(app);
        // Registration comes before login with the same credentials.
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
    }

    /** The contacts provider when it rejects a batch that writes under the path {@code refused}, as on a bad row. */
    public static class RejectingContactsProvider extends ContactsProvider {
        /**
         * A path prefix that makes a batch fail. Null lets every batch through. It is static and
         * volatile so a test can set it on the class and the provider thread sees the new value.
         */
        static volatile String refused;

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
                throws OperationApplicationException {
            // One matching operation rejects the whole batch before super applies any of it. For
            // example, with refused set to "/raw_contacts", a batch of ten data inserts plus one
            // raw-contact insert fails entirely.
            for (ContentProviderOperation op : ops) {
                if (refused != null && op.getUri().getPath().startsWith(refused)) {
                    throw new OperationApplicationException("bad row");
                }
            }
            return super.applyBatch(ops);
        }
    }

    /** Runs a task as the SDK's API does and gives its final params. */
    static Bundle run(Task task) {
        // getParams is read only after start returns, so the bundle holds whatever the task had
        // set by then.
        task.start();
        return task.getParams();
    }

    long addGroup(String title) {
        ContentValues v = new ContentValues();
        v.put(Groups.TITLE, title);
        // The new group's id is parsed from the URI that insert returns.
        return ContentUris.parseId(cr.insert(Groups.CONTENT_URI, v));
    }

    long addContact(String name, String phone, String email, Long group, byte[] photo) {
        // An empty raw contact is inserted first because every data row below needs its id.
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        // The name and phone rows are written even when their values are null. Email, group
        // membership and photo rows are written only when given.
        addData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", name);
        addData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", phone, "data2", "2");
        if (email != null) {
            addData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email, "data2", "1");
        }
        if (group != null) {
            // The membership row stores the group's row id as text in data1.
            addData(id, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "data1", String.valueOf(group));
        }
        if (photo != null) {
            // The photo is built here rather than through addData, because addData takes only
            // strings and data15 holds bytes.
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
        // Arguments alternate column and value. ("data1", "x", "data2", "2") puts two columns. An
        // odd count throws ArrayIndexOutOfBoundsException on the last column.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            v.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        cr.insert(Data.CONTENT_URI, v);
    }

    void updatePhone(long rawContactId, String phone) {
        ContentValues v = new ContentValues();
        v.put("data1", phone);
        // Rewrites every phone row of the contact, not just one.
        cr.update(Data.CONTENT_URI, v, "raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawContactId), CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
    }

    /** A new phone: no contacts, no groups, nothing known of the server. */
    void clearDevice() {
        // With the sync-adapter flag set, the contacts provider removes rows outright instead of
        // only marking them deleted.
        Uri raw = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        Uri groups = Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        cr.delete(raw, null, null);
        cr.delete(groups, null, null);
        PrivateContactData.clearContactSid(app, LSFUtil.getUserName(app));
    }

    /** The visible raw contact with this display name, -1 when none. */
    long rawContactOf(String name) {
        // Matches on the name row's data1. When several contacts share the name, the first row
        // returned wins.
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
        // A single value comes back as itself. Zero or several values come back as the list's
        // text, "[]" or "[a, b]", so a test can compare any count as a string.
        return values.size() == 1 ? values.get(0) : String.valueOf(values);
    }

    /**
     * Works on any table whose rows have an account_type column, such as raw contacts or groups,
     * given that table's content URI and a row id.
     */
    void setAccount(Uri table, long id) {
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_TYPE, "com.google");
        cr.update(ContentUris.withAppendedId(table, id), v, null, null);
    }

    int deleted(long rawContactId) {
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {RawContacts.DELETED}, "_id = ?",
                new String[] {String.valueOf(rawContactId)}, null)) {
            // Returns the stored deleted flag, or -1 when the row is gone entirely, so a test can
            // tell a soft delete from a hard one.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    String title(long groupId) {
        // The deleted = 0 filter makes a soft-deleted group read as null, the same as a missing
        // one.
        try (Cursor c = cr.query(Groups.CONTENT_URI, new String[] {Groups.TITLE}, "_id = ? AND deleted = 0",
                new String[] {String.valueOf(groupId)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    byte[] photo(long rawContactId) {
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[] {"data15"}, "raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawContactId), CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null)) {
            // Takes the first photo row's blob, or null when the contact has no photo row.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }
}
