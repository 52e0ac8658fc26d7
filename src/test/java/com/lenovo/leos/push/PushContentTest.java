package com.lenovo.leos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.ContentValues;
import android.net.NetworkInfo;

import stub.Host;
import stub.server.LoopbackServer;
import stub.server.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class PushContentTest {
    /**
     * The request queue: queued returns a sid's type column, or -1 when it has no row.
     */
    private static final Uri TODO = Uri.parse("content://com.android.providers.ContentManager/todo");
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(app);
        // updated is static and so outlives a test; it is reset here and again by the test that
        // sets it.
        PsPushContentToolkit.updated = false;
        // The window hours are written without a leading zero.
        PsPushConfData.setValue(app, "PushService", "PushStartTime", "8:00");
        PsPushConfData.setValue(app, "PushService", "PushStopTime", "22:00");
    }

    private int queued(String sid) {
        try (Cursor c = app.getContentResolver().query(TODO, null, "sid=?", new String[] {sid}, null)) {
            // try-with-resources closes the cursor on both branches of the return.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("type")) : -1;
        }
    }

    @Test
    public void pushContentIsSwitchedOnAtTheBrokerAndTheContentServer() throws Exception {
        PsPushContentToolkit.setPushContent(app, "rcntn01", true);
        for (int i = 0; i < 100 && queued("rcntn01") >= 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(-1, queued("rcntn01"));
        assertTrue(ContentManagerApi.getPushStatus(app, "rcntn01"));
        assertEquals("1", PsPushConfData.getValue(app, "rcntn01", "Onoff"));

        // Moving the sign-in server's clock past the ticket lifetime means the next calls present
        // an expired ticket.
        SignInServer.passTime(SignInServer.ST_TTL + 1);
        assertTrue(PsPushContentToolkit.setPushContentToPushBroker(app, "rcntn01", false));
        assertTrue(PsPushContentToolkit.setPushContentToLPS(app, "rcntn01", false));
        // getLastError holds the last server status as text, here "200".
        assertEquals("200", PsPushContentToolkit.getLastError());
        assertEquals("0", PsPushConfData.getValue(app, "rcntn01", "Onoff"));
    }

    @Test
    public void aRequestMadeOfflineIsQueuedAndReplayedOnceOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device offline; the original info is kept so it can be
        // restored.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        PsPushContentToolkit.setPushContent(app, "rcntn02", true);
        // Offline, the request stays queued with type 0, yet the local push status already reads
        // on.
        assertEquals(0, queued("rcntn02"));
        assertTrue(ContentManagerApi.getPushStatus(app, "rcntn02"));

        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // tryThread is run directly on the test thread rather than started, so the replay is done
        // before the next assertion.
        new PsPushContentToolkit.tryThread(app).run();
        assertEquals(-1, queued("rcntn02"));
        assertTrue(ContentManagerApi.getPushStatus(app, "rcntn02"));
    }

    @Test
    public void whenTheServersCantBeReachedTheRequestStaysQueued() {
        assertTrue(PsPushContentToolkit.setPushContentNative(app, "rcntn03", true, 2));
        server.stop();
        // With the server stopped this call fails, the request stays queued with type 0, the local
        // status stays off, and updated is set.
        assertFalse(PsPushContentToolkit.setPushContentNative(app, "rcntn03", false, 0));
        assertEquals(0, queued("rcntn03"));
        assertFalse(ContentManagerApi.getPushStatus(app, "rcntn03"));
        assertTrue(PsPushContentToolkit.updated);
        PsPushContentToolkit.updated = false;
    }

    @Test
    public void channelsAreSubscribedListedWithTheirIconsAndUnsubscribed() throws Exception {
        // Icons are saved to external storage, so it must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(PsChannelManagement.subscribe(app, "rcntn01", "sports"));
        assertTrue(PsChannelManagement.subscribe(app, "rcntn01", "arts"));
        Vector<ContentValues> categories = PsChannelManagement.queryCategory(app, "rcntn01");
        assertEquals(2, categories.size());
        // arts is expected first in the listing although sports was subscribed first.
        assertEquals("arts", categories.get(0).getAsString("cid"));
        // The icon sits in a hidden data directory under external storage, then in folders for the
        // sid and cid, named after the cid; its bytes are what the server served.
        File icon = new File(Environment.getExternalStorageDirectory(), ".lenovodata/PushContent/rcntn01/arts/arts.png");
        assertEquals("icon of arts.png", new String(Files.readAllBytes(icon.toPath()), StandardCharsets.UTF_8));

        assertTrue(PsChannelManagement.unsubscribe(app, "rcntn01", "sports"));
        try (Cursor c = ContentManagerApi.getChannelList(app, "rcntn01")) {
            assertTrue(c.moveToLast());
            assertEquals("sports", c.getString(0));
            assertEquals("0", c.getString(3));
        }
        // The unsubscribed channel keeps its entry, with state "0"; index 1 is sports because arts
        // stays first.
        assertEquals("0", PsChannelManagement.queryCategory(app, "rcntn01").get(1).getAsString("state"));

        // With the arts icon route now throwing, the listing must still return both channels.
        server.route("pushcontent/icon/arts", ex -> {
            throw new IOException("connection reset");
        });
        assertEquals(2, PsChannelManagement.queryCategory(app, "rcntn01").size());
    }

    @Test
    public void aChannelCallWhoseTicketIsRefusedRenewsItAndRetries() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(PsChannelManagement.subscribe(app, "rcntn02", "music"));
        // The ticket is expired before each of the three channel calls, so every one has to renew
        // it and retry to succeed.
        SignInServer.passTime(SignInServer.ST_TTL + 1);
        assertTrue(PsChannelManagement.unsubscribe(app, "rcntn02", "music"));
        SignInServer.passTime(SignInServer.ST_TTL + 1);
        assertTrue(PsChannelManagement.subscribe(app, "rcntn02", "music"));
        SignInServer.passTime(SignInServer.ST_TTL + 1);
        // The final subscribe must leave music with state "1".
        assertEquals("1", PsChannelManagement.queryCategory(app, "rcntn02").get(0).getAsString("state"));
    }
}
