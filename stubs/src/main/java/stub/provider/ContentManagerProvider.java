/*
 * Stand-in for the ContentManager app's provider (content://com.android.providers.ContentManager/...):
 * the push-content retry queue "todo", the switches "switch", the channels "channel", and one table of
 * pushed content per service id, made when the sid is first used.
 */
package stub.provider;

import android.net.Uri;

public class ContentManagerProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE todo (_id INTEGER PRIMARY KEY, sid TEXT, on_off INTEGER, type INTEGER)",
            "CREATE TABLE \"switch\" (_id INTEGER PRIMARY KEY, sid TEXT, on_off INTEGER)",
            "CREATE TABLE channel (_id INTEGER PRIMARY KEY, sid TEXT, cid TEXT, name TEXT, state TEXT, indicator TEXT)",
        };
    }

    @Override
    protected String table(Uri uri) {
        String name = super.table(uri).replace("\"", "");
        if (!name.equals("todo") && !name.equals("switch") && !name.equals("channel")) {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + name + "\" (_id INTEGER PRIMARY KEY, title TEXT, link TEXT,"
                    + " read_status INTEGER DEFAULT 0, path TEXT, downloaded INTEGER DEFAULT 0)");
        }
        return "\"" + name + "\"";
    }
}
