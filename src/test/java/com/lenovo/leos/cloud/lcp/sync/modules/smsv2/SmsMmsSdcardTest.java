/*
 * These tests check SD-card style packages: an SMS backup written to a zip file, and an MMS
 * restore read from a hand-built zip. Files go under an "sd" directory in the app's files dir,
 * created in setUp. Each task is started and then checked through getResult() and getParams().
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardBackupTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SmsMmsSdcardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        // mkdirs also creates any parent directories and does nothing if the directory already
        // exists.
        dir = new File(app.getFilesDir(), "sd");
        dir.mkdirs();
    }

    @Test
    public void smsArePackedWithTheirMetaInfoAndNoSmsGives110() throws Exception {
        // With no SMS in the provider the backup ends with result 110 and writes no file.
        SmsSDcardBackupTask empty = new SmsSDcardBackupTask(app, 1L);
        empty.start();
        assertEquals(110, empty.getResult());

        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            v.put("address", "1380000000" + i);
            v.put("date", 1709600000000L + i);
            v.put("type", 1);
            v.put("body", "sms " + i);
            app.getContentResolver().insert(Uri.parse("content://sms"), v);
        }
        final String path = new File(dir, "sms.zip").getPath();
        SmsSDcardBackupTask task = new SmsSDcardBackupTask(app, 2L);
        // The resolver supplies the output path in answer to SMS_BACKUP_FILE_FULL_PATH; any other
        // question gets null.
        task.setProblemResolver((name, ctx) -> SmsSDcardBackupTask.SMS_BACKUP_FILE_FULL_PATH.equals(name) ? path : null);
        task.start();
        assertEquals(0, task.getResult());
        assertEquals(3, task.getParams().getInt("countOfAdd"));
        // A successful backup leaves no ".tmp" file next to the target path.
        assertFalse(new File(path + ".tmp").exists());
        try (ZipFile zip = new ZipFile(path)) {
            // The meta entry names the category, the second constructor argument (2) as
            // local_time, and the number of messages.
            assertEquals("local_catogary:sms;local_time:2;local_number:3", text(zip, "info.mt"));
            // Messages are stored in pages named after the zip file plus ".0.txt". The first page
            // holds all three, with the first-inserted SMS first.
            JSONObject page = new JSONObject(text(zip, "sms.zip.0.txt"));
            assertEquals(3, page.getInt("local_number"));
            assertEquals(3, page.getJSONArray("data").length());
            assertEquals("sms 0", page.getJSONArray("data").getJSONObject(0).getString("body"));
        }
    }

    private static String text(ZipFile zip, String name) throws Exception {
        return new String(IOUtil.readAll(zip.getInputStream(zip.getEntry(name))), "UTF-8");
    }

    @Test
    public void mmsComeBackFromAPackageAndAMissingPackageGives7() throws Exception {
        // A package path that does not exist ends the restore with result 7.
        MmsSDcardRestoreTask missing = new MmsSDcardRestoreTask(app, new File(dir, "none.zip").getPath());
        missing.start();
        assertEquals(7, missing.getResult());

        File pkg = new File(dir, "mms.zip");
        // The outer zip has a page entry, mms.0.txt, whose one message names "1.zip" in its file
        // field, and an entry with that name holding a nested zip of the message parts.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("mms.0.txt"));
            zip.write(("{\"data\":[{\"address\":\"13800000001\",\"date\":1709600000,\"type\":1,\"locked\":1,"
                    + "\"subject\":\"sd\",\"file\":\"1.zip\"}]}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("1.zip"));
            ByteArrayOutputStream parts = new ByteArrayOutputStream();
            // The inner stream is closed before its bytes are copied, so the nested zip is
            // complete when written.
            try (ZipOutputStream inner = new ZipOutputStream(parts)) {
                inner.putNextEntry(new ZipEntry("text%2Fplaintext_0.txt"));
                inner.write("from the card".getBytes("UTF-8"));
            }
            zip.write(parts.toByteArray());
        }
        MmsSDcardRestoreTask task = new MmsSDcardRestoreTask(app, pkg.getPath());
        task.start();
        assertEquals(0, task.getResult());
        assertEquals(1, task.getParams().getInt("countOfAdd"));
        // The restored message is the first pdu in the empty provider, so its parts are read under
        // id 1.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms/1/part"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("from the card", c.getString(c.getColumnIndex("text")));
        }
    }
}
