/*
 * Stand-in base for other apps' and the device's content providers that Robolectric lacks: a plain
 * in-memory SQLite database; the first path segment of a URI names the table, a second one the _id.
 */
package stub.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Rows live in an in-memory database (SQLiteOpenHelper is given a null name), so they last only as
 * long as this provider instance, unlike the platform's own providers, which keep their data in
 * database files on the device.
 */
public abstract class SqlProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** The CREATE statements of the provider's tables. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String sql : schema()) {
                    d.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    protected String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !TextUtils.isDigitsOnly(segments.get(1))) {
            return selection;
        }
        String byId = "_id=" + segments.get(1);
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, where(uri, selection), args);
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri), where(uri, selection), args);
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
