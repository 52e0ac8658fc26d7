/*
 * These tests check MMS restore from the cloud and the MMS count, list and zip helpers, using a
 * stub SMS/MMS server and the Robolectric MMS provider. setUp logs a user in and puts two MMS on
 * the server, both with the same text and image parts. The first, from 13800000001, carries a
 * subject; the second, from 10086, is locked. setUp also adds one unlocked inbox MMS on the device
 * with the same address and date as the second, so a restore is expected to add one message and
 * update the other.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore.MmsRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.Host;
import stub.server.SmsMmsServer;

@RunWith(RobolectricTestRunner.class)
public class MmsTest {
    private static final String USER = "mms@example.com";
    /**
     * Image part content. After restore the bytes read back from the provider must equal this
     * array exactly.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};
    /**
     * The text is 47 characters repeated 60 times, 2820 in all, so a restored text shorter than
     * the whole would fail the equality check.
     */
    private static final String TEXT = "hello mms, a text longer than one read buffer. ".repeat(60);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        // Part keys carry the percent-encoded content type before the part name. The restore test
        // finds the parts again by ct text/plain and image/png.
        parts.put("text%2Fplaintext_0.txt", TEXT.getBytes("UTF-8"));
        parts.put("image%2Fpngimage1", PNG);
        SmsMmsServer.putMms(USER, meta("13800000001", 1709600000, 0).put("subject", "hi"), parts);
        SmsMmsServer.putMms(USER, meta("10086", 1709700000, 1), parts);
        // Device copy of the 10086 message, but unlocked. The restore must treat it as an existing
        // message to update, not as a new one.
        localMms("10086", 1709700000, 0);
    }

    static JSONObject meta(String address, long date, int locked) throws Exception {
        return new JSONObject().put("address", address).put("date", date).put("type", 1).put("locked", locked);
    }

    /** An inbox MMS on the device with one text part; its pdu id. */
    static long localMms(String address, long date, int locked) {
        ContentValues pdu = new ContentValues();
        pdu.put("date", date);
        pdu.put("msg_box", 1);
        pdu.put("locked", locked);
        long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://mms"), pdu).getLastPathSegment());
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", 137);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("cid", "<text_0>");
        part.put("text", "local");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), part);
        return id;
    }

    private Cursor query(String uri, String where) {
        // A null projection returns all columns. Ordering by _id keeps the rows in insertion
        // order.
        return app.getContentResolver().query(Uri.parse(uri), null, where, null, "_id");
    }

    @Test
    public void cloudMmsAreRestoredWithPartsAndAddresses() throws Exception {
        MmsRestoreTask task = new MmsRestoreTask(app);
        task.start();
        // One add for the 13800000001 message and one update for the device's 10086 copy. After
        // the update that copy is the only locked pdu.
        assertEquals(0, task.getResult());
        assertEquals(1, task.getParams().getInt("countOfAdd"));
        assertEquals(1, task.getParams().getInt("countOfUpdate"));
        try (Cursor c = query("content://mms", "locked=1")) {
            assertEquals(1, c.getCount());
        }
        // Finds the added message by its date, checks that the subject arrived in the sub column,
        // and checks that its address and both parts were written under its pdu id.
        try (Cursor pdu = query("content://mms", "date=1709600000")) {
            pdu.moveToFirst();
            long id = pdu.getLong(pdu.getColumnIndex("_id"));
            assertEquals("hi", pdu.getString(pdu.getColumnIndex("sub")));
            try (Cursor addr = query("content://mms/" + id + "/addr", "type=137")) {
                addr.moveToFirst();
                assertEquals("13800000001", addr.getString(addr.getColumnIndex("address")));
            }
            try (Cursor text = query("content://mms/" + id + "/part", "ct='text/plain'");
                 Cursor png = query("content://mms/" + id + "/part", "ct='image/png'")) {
                text.moveToFirst();
                assertEquals(TEXT, text.getString(text.getColumnIndex("text")));
                png.moveToFirst();
                // The image data is not in a column, so it is read through the part's own content
                // URI.
                InputStream in = app.getContentResolver().openInputStream(
                        Uri.parse("content://mms/part/" + png.getLong(png.getColumnIndex("_id"))));
                assertArrayEquals(PNG, IOUtil.readAll(in));
            }
        }
        // After restoring, the task starts the SmsUpdateConversations service.
        assertEquals(SmsUpdateConversations.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A second restore over the same data adds nothing, because both server messages are
        // already on the device.
        task = new MmsRestoreTask(app);
        task.start();
        assertEquals(0, task.getParams().getInt("countOfAdd"));
    }

    @Test
    public void helpersCountListAndZip() throws Exception {
        // MmsFileUtil gets the application context before the DAO zip call below.
        MmsFileUtil.setApplicationContext(app);
        // Both setUp server messages are counted and listed.
        assertEquals(2, MmsUtil.doQueryMmsCloudCount(app));
        assertEquals(2, MmsUtil.getMmsRequestList(app).size());
        MmsDaoImpl dao = new MmsDaoImpl();
        // The device count starts at 1 from setUp and rises to 2 after one more local MMS.
        assertEquals(Integer.valueOf(1), dao.doQueryLocalMmsNumber(app));
        localMms("10010", 1709800000, 0);
        assertEquals(Integer.valueOf(2), dao.doQueryLocalMmsNumber(app));
        // Pdu id 1 is the setUp message, the first one inserted into the fresh provider. In its
        // zip the text part's entry name has no .txt suffix and holds the local text.
        try (ZipFile zip = new ZipFile(dao.doZipSelectedEntityByPduId(app, 1))) {
            assertEquals("local", new String(IOUtil.readAll(zip.getInputStream(zip.getEntry("text%2Fplaintext_0"))), "UTF-8"));
        }
    }
}
