/*
 * Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts):
 * raw_contacts, data (read through a view that adds the raw contact's starred, account and
 * contact_id columns and hides deleted contacts), groups, and a contact's photo (contacts/#/photo).
 * Each raw contact is its own aggregate contact (contact_id = _id). A delete without
 * caller_is_syncadapter=true only marks the row deleted; with it, the row and its data go. Every change
 * of a raw contact or its data raises the raw contact's version and marks it dirty.
 */
package stub.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends SqlProvider {
    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    @Override
    protected String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        // A raw contact inserted with caller_is_syncadapter=true still starts dirty here, from the
        // column default, whereas Android's contacts provider leaves a sync adapter's new row
        // clean.
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, sourceid TEXT, sync1 TEXT,"
                    + " sync2 TEXT, sync3 TEXT, sync4 TEXT, dirty INTEGER DEFAULT 1, account_type TEXT,"
                    + " account_name TEXT, version INTEGER DEFAULT 1, aggregation_mode INTEGER DEFAULT 0,"
                    + " sort_key TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT" + dataColumns + ", data15 BLOB)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, dirty INTEGER DEFAULT 1,"
                    + " deleted INTEGER DEFAULT 0, sourceid TEXT, group_visible INTEGER DEFAULT 0,"
                    + " account_type TEXT, account_name TEXT)",
            "CREATE VIEW view_data AS SELECT data.*, r.starred AS starred, r.account_type AS account_type,"
                    + " r.account_name AS account_name, r.contact_id AS contact_id, r.sort_key AS sort_key"
                    + " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id WHERE r.deleted = 0",
        };
    }

    @Override
    protected String table(Uri uri) {
        String table = super.table(uri);
        return "data".equals(table) ? "view_data" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && "contacts".equals(segments.get(0)) && "photo".equals(segments.get(2))) {
            return db.query("view_data", projection, "contact_id = ? AND mimetype = ?",
                    new String[] {segments.get(1), "vnd.android.cursor.item/photo"}, null, null, null, "1");
        }
        return super.query(uri, projection, selection, args, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = super.table(uri);
        long id = db.insert(table, "_id", values);
        if (id < 0) {
            return null;
        }
        if ("raw_contacts".equals(table)) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        } else if ("data".equals(table)) {
            touch(uri, values.getAsString("raw_contact_id"));
        }
        changed(uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = super.table(uri);
        List<String> rawIds = rawContactIds(uri, table, selection, args);
        // Updates send no change notice here, unlike this stub's insert and delete and unlike
        // Android's contacts provider, which notifies observers of updates as well.
        int n = db.update(table, values, where(uri, selection), args);
        touch(uri, rawIds.toArray(new String[0]));
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = super.table(uri);
        boolean syncAdapter = "true".equals(uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
        String where = where(uri, selection);
        List<String> ids = ids(table, where, args);
        List<String> rawIds = rawContactIds(uri, table, selection, args);
        int n;
        if ("data".equals(table) || syncAdapter) {
            n = db.delete(table, where, args);
            for (String id : ids) {
                if ("raw_contacts".equals(table)) {
                    db.delete("data", "raw_contact_id = ?", new String[] {id});
                } else if ("groups".equals(table)) {
                    db.delete("data", "mimetype = ? AND data1 = ?",
                            new String[] {"vnd.android.cursor.item/group_membership", id});
                }
            }
        } else {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            n = db.update(table, deleted, where, args);
        }
        if (!"raw_contacts".equals(table) || !syncAdapter) {
            touch(uri, rawIds.toArray(new String[0]));
        }
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    private List<String> ids(String table, String where, String[] args) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[] {"_id"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    /** The raw contacts that a change of these rows touches. */
    private List<String> rawContactIds(Uri uri, String table, String selection, String[] args) {
        if ("raw_contacts".equals(table)) {
            return ids(table, where(uri, selection), args);
        }
        if (!"data".equals(table)) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query(true, "data", new String[] {"raw_contact_id"}, where(uri, selection), args,
                null, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    /** Raises the version of the raw contacts and, unless a sync adapter made the change, marks them dirty. */
    private void touch(Uri uri, String... rawContactIds) {
        String dirty = "true".equals(uri.getQueryParameter(CALLER_IS_SYNCADAPTER)) ? "dirty" : "1";
        for (String id : rawContactIds) {
            db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = " + dirty + " WHERE _id = ?",
                    new Object[] {id});
        }
    }
}
