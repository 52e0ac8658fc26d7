/*
 * Checks two-way bookmark sync for one logged-in account. Each test writes bookmark rows through
 * the content resolver, runs the sync through the sync API, and compares the local rows with the
 * titles and urls that BookmarkServer holds for that account. sync() waits on the queue that the
 * listener fills when a sync finishes, so a step only goes on once the previous sync has reported
 * its result.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.BookmarkServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTaskTest {
    private static final String USER = "bm@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * onFinish uses add, which throws once four bundles sit unread, but each sync() call removes
     * its bundle again.
     */
    private final BlockingQueue<Bundle> finished = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        // Registering and then logging in gives the sync a live account; the second test undoes
        // only the login to make the sync fail.
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        // Only onFinish does any work: it hands the finish bundle to the queue that sync() waits
        // on.
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(SyncTaskID.BOOKMARK, new ProgressListener() {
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
    }

    @Test
    public void bookmarksAddedChangedAndDeletedOnEitherSideMeet() throws Exception {
        // Seeds A, B, C and F, each with a url built from the lower-cased title; the first sync
        // must copy all four to the server unchanged.
        for (String t : new String[] {"A", "B", "C", "F"}) {
            put(t, "http://" + t.toLowerCase() + ".example/");
        }
        assertEquals(0, sync());
        assertEquals(local(), new TreeMap<>(BookmarkServer.urls(USER)));

        // Changes both sides before the second sync: locally B is edited, C is deleted and D is
        // added; on the server E is added, A is edited and F gets a null url. The expected map
        // shows that the null url counts as a delete and that each edit reaches the other side.
        put("B", "http://b2.example/");
        app.getContentResolver().delete(BookmarkSyncTask.BOOKMARKS_URI, "title=?", new String[] {"C"});
        put("D", "http://d.example/");
        BookmarkServer.put(USER, "E", "http://e.example/");
        BookmarkServer.put(USER, "A", "http://a2.example/");
        BookmarkServer.put(USER, "F", null);
        assertEquals(0, sync());

        Map<String, String> expected = new TreeMap<>(Map.of("A", "http://a2.example/", "B", "http://b2.example/",
                "D", "http://d.example/", "E", "http://e.example/"));
        assertEquals(expected, local());
        assertEquals(expected, new TreeMap<>(BookmarkServer.urls(USER)));
    }

    @Test
    public void aRefusedTicketFailsTheSyncAndTheSyncAnswerKeepsExtendAndSid() throws Exception {
        put("A", "http://a.example/");
        PsUserServerToolkitL.logout(app);
        // With the user logged out, the sync finishes with result 4 and the server map for USER
        // stays empty.
        assertEquals(4, sync());
        assertEquals(0, BookmarkServer.urls(USER).size());

        Bookmark b = new BookmarkSyncResponse("{}").convertBookmark(new JSONObject("{\"extend\":\"x=1\",\"sid\":\"7\"}"));
        assertEquals("x=1", b.getExtend());
        assertEquals("7", b.getSid());
    }

    /**
     * poll returns null after 20 seconds with no finish, so getInt then throws
     * NullPointerException and the test fails instead of hanging.
     */
    private int sync() throws Exception {
        LCPSyncAPICloudImpl.getInstance(app).sync(SyncTaskID.BOOKMARK);
        return finished.poll(20, TimeUnit.SECONDS).getInt("result");
    }

    /**
     * Updates rows with this title and inserts only when none matched, so putting one title twice
     * leaves a single row.
     */
    private void put(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        if (app.getContentResolver().update(BookmarkSyncTask.BOOKMARKS_URI, values, "title=?", new String[] {title}) == 0) {
            app.getContentResolver().insert(BookmarkSyncTask.BOOKMARKS_URI, values);
        }
    }

    private Map<String, String> local() {
        Map<String, String> urls = new TreeMap<>();
        // Reads only rows with bookmark=1; rows that share a title collapse into one map entry,
        // and the last one read wins.
        try (Cursor c = app.getContentResolver().query(BookmarkSyncTask.BOOKMARKS_URI, null, "bookmark=1", null, null)) {
            while (c.moveToNext()) {
                urls.put(c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("url")));
            }
        }
        return urls;
    }
}
