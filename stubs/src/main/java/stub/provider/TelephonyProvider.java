/*
 * Stand-in for the device's telephony providers: content://sms (with the threads table that its
 * conversation query joins, content://sms/conversations and applyBatch) and content://mms (pdu rows,
 * content://mms/<id>/addr, content://mms/<id>/part and the part data of content://mms/part/<id>
 * through openInputStream/openOutputStream). Columns are in the platform's order where the SDK reads
 * by index. Registered once per authority ("sms", "mms").
 */
package stub.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Thread rows store the address's last 11 digits in recipient_ids, unlike the platform, whose
 * threads table keeps there the ids of canonical_addresses rows.
 */
public class TelephonyProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                    + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                    + " locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, recipient_ids TEXT)",
            "CREATE VIEW conversations AS SELECT thread_id, count(*) AS msg_count, max(date) AS date,"
                    + " (SELECT body FROM sms s WHERE s.thread_id = sms.thread_id ORDER BY date DESC LIMIT 1) AS snippet"
                    + " FROM sms GROUP BY thread_id",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " msg_box INTEGER, read INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, ct_t TEXT, m_cls TEXT,"
                    + " m_type INTEGER, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
                    + " type INTEGER, charset INTEGER)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                    + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
            "CREATE TRIGGER pdu_cleanup AFTER DELETE ON pdu BEGIN DELETE FROM addr WHERE msg_id = old._id;"
                    + " DELETE FROM part WHERE mid = old._id; END",
        };
    }

    private static List<String> segments(Uri uri) {
        return uri.getPathSegments();
    }

    /** sms: sms, sms/<id>, sms/conversations; mms: mms, mms/<id>, mms/<id>/addr, mms/<id>/part, mms/part/<id>. */
    @Override
    protected String table(Uri uri) {
        List<String> s = segments(uri);
        if ("sms".equals(uri.getAuthority())) {
            return s.size() > 0 && "conversations".equals(s.get(0)) ? "conversations" : "sms";
        }
        if (s.size() == 2 && "part".equals(s.get(0))) {
            return "part";
        }
        return s.size() == 2 ? s.get(1) : "pdu";
    }

    @Override
    protected String where(Uri uri, String selection) {
        List<String> s = segments(uri);
        String by = null;
        if (s.size() == 1 && TextUtils.isDigitsOnly(s.get(0))) {
            by = "_id=" + s.get(0);
        } else if (s.size() == 2) {
            String table = table(uri);
            by = ("part".equals(s.get(0)) ? "_id=" : "addr".equals(table) ? "msg_id=" : "mid=")
                    + Long.parseLong("part".equals(s.get(0)) ? s.get(1) : s.get(0));
        }
        if (by == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? by : "(" + selection + ") AND " + by;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        List<String> s = segments(uri);
        if ("sms".equals(table) && !values.containsKey("thread_id") && values.getAsString("address") != null) {
            values.put("thread_id", threadId(values.getAsString("address")));
        } else if ("addr".equals(table)) {
            values.put("msg_id", Long.parseLong(s.get(0)));
        } else if ("part".equals(table)) {
            values.put("mid", Long.parseLong(s.get(0)));
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        changed(uri);
        if ("part".equals(table)) {
            File data = new File(getContext().getFilesDir(), "stub-mms-parts/" + System.identityHashCode(this) + "/" + id);
            ContentValues path = new ContentValues();
            path.put("_data", data.getAbsolutePath());
            db.update("part", path, "_id=" + id, null);
            return Uri.parse("content://mms/part/" + id);
        }
        if ("addr".equals(table)) {
            return ContentUris.withAppendedId(uri, id);
        }
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    /** The thread of an address (its last 11 digits), made on first use as the platform does. */
    private long threadId(String address) {
        String digits = address.replaceAll("[^0-9]", "");
        String key = digits.length() > 11 ? digits.substring(digits.length() - 11) : digits;
        Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids=?", new String[] {key}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", key);
        return db.insert("threads", null, thread);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = db.query("part", new String[] {"_data"}, where(uri, null), null, null, null, null);
        try {
            if (!"part".equals(table(uri)) || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }
}
