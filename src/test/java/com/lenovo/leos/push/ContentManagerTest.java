/*
 * Checks the ContentManagerApi round trip for pushed content: a row inserted at the news URI is
 * changed through the three setters, each expected to report one changed row and to wake the
 * observer registered for the same sid, and is then read back through getContent with a selection
 * on its _id.
 */
package com.lenovo.leos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
    }

    @Test
    public void pushedContentIsReadAndMarkedAndTheObserverHearsIt() {
        ContentValues item = new ContentValues();
        item.put(ContentManagerApi.DB_TITLE, "Morning news");
        // parseId reads the numeric last path segment of the returned URI, which is the new row's
        // _id; the cast to int assumes it fits.
        int id = (int) android.content.ContentUris.parseId(app.getContentResolver().insert(ContentManagerApi.URI_SOHU_NEWS, item));
        boolean[] heard = {false};
        // With a null handler the observer's onChange runs on the notifying thread, so heard can
        // be checked right after the setters without idling.
        ContentManagerApi.registerContentObserver(app, "rcntn01", new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                heard[0] = true;
            }
        });
        // Each setter returns how many rows it changed; 1 means only the row just inserted
        // matched.
        assertEquals(1, ContentManagerApi.setReadStatus(app, "rcntn01", id));
        assertEquals(1, ContentManagerApi.setMediaPath(app, "rcntn01", id, "/sdcard/news/1.html"));
        assertEquals(1, ContentManagerApi.setDownloadStatus(app, "rcntn01", id, ContentManagerApi.DOWNLOAD_COMPLETE));
        assertTrue(heard[0]);
        // The projection fixes the indices read below: 0 is title, 1 read_status, 2 path, 3
        // downloaded.
        Cursor c = ContentManagerApi.getContent(app, "rcntn01", new String[] {"title", "read_status", "path", "downloaded"},
                "_id=?", new String[] {String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Morning news", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals("/sdcard/news/1.html", c.getString(2));
        assertEquals(ContentManagerApi.DOWNLOAD_COMPLETE, c.getInt(3));
        c.close();
    }
}
