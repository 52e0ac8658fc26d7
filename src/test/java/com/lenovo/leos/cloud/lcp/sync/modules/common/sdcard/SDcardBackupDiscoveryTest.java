/*
 * Makes SMS and app backups on external storage and then checks how they are found again.
 * SDcardBackupRecordFinder lists records per module, and SDCardBackupUtil groups files by backup
 * time or finds one by day. Both report through callbacks that the tests turn into queue polls.
 * The other tests cover storage space read through ShadowStatFs, the CRC32 and Adler-32 helpers,
 * system properties, and which SMS rows the SmsDaoImpl cursors return.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.backup.AppSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.SmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record.BackupRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record.SDcardBackupRecordFinder;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.SystemPropertiesProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardBackupTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stub.Device;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SDcardBackupDiscoveryTest {
    private static final long T1 = 1700000000000L;
    /**
     * T2 is one minute after T1, so both backups share a day but have different times.
     */
    private static final long T2 = T1 + 60000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        Device.setUp(app);
    }

    @Test
    public void theSmsAndAppBackupsAreFoundByModuleAndTime() throws Exception {
        // Three messages dated T1, T1-1 and T1-2 go into the first SMS backup; two more follow, so
        // the second backup holds five.
        for (int i = 0; i < 3; i++) {
            sms(1, "1380000000" + i, T1 - i);
        }
        String sms1 = backUpSms(T1);
        sms(2, "10086", T1 + 1);
        sms(1, "10086", T1 + 2);
        String sms2 = backUpSms(T2);
        Device.install(app, Device.apk("com.example.one", 3, "One"));
        String apps = backUpApps(T1);

        BlockingQueue<Map<BackupTaskID, List<BackupRecord>>> found = new ArrayBlockingQueue<>(2);
        // A null module asks for every module; the map arrives through the callback, so it is
        // polled with a timeout.
        SDcardBackupRecordFinder.findBackupRecord(app, null, found::add);
        Map<BackupTaskID, List<BackupRecord>> all = found.poll(10, TimeUnit.SECONDS);
        assertEquals(2, all.size());
        List<BackupRecord> sms = all.get(BackupTaskID.SMS);
        // SMS records come oldest first: the T1 archive, then the T2 one with five messages.
        assertEquals(sms1, sms.get(0).backupPackagePath);
        assertEquals(T1, sms.get(0).backupDatetime);
        assertEquals(5, sms.get(1).backupNumber);
        assertEquals(apps, all.get(BackupTaskID.APP).get(0).backupPackagePath);
        assertEquals(1, ((List<?>) all.get(BackupTaskID.APP).get(0).extensibleData).size());
        // Naming APP restricts the result to that one module.
        SDcardBackupRecordFinder.findBackupRecord(app, BackupTaskID.APP, found::add);
        assertEquals(1, found.poll(10, TimeUnit.SECONDS).size());

        BlockingQueue<List<FileReadFinishMessage>> messages = new ArrayBlockingQueue<>(1);
        SDCardBackupUtil.scanAndGetImportFile(app, messages::add);
        List<FileReadFinishMessage> byTime = messages.poll(10, TimeUnit.SECONDS);
        // Files are grouped by backup time: the T1 group pairs the three-message SMS archive with
        // the app backup, and the T2 group holds the second SMS archive.
        assertEquals(2, byTime.size());
        assertEquals("3", byTime.get(0).getSMSCount());
        assertEquals(apps, byTime.get(0).getAppFileName());
        assertEquals(sms2, byTime.get(1).getSMSFileName());
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(T1));
        // Of the two SMS archives from that day with a .zip ending, the lookup returns sms2.
        assertEquals(sms2, SDCardBackupUtil.scanAndGetImportFile(app, day, ".zip"));
    }

    @Test
    public void storageVolumesAndFreeSpaceComeFromTheExternalStorage() {
        File root = Environment.getExternalStorageDirectory();
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 500 available blocks give 500 *
        // 4096 / 1024 = 2000 KB for both size calls.
        ShadowStatFs.registerStats(root, 1000, 600, 500);
        List<ExternalStorage.StorageInfo> storages = new ExternalStorage.FstabReader().getStorages();
        assertEquals(1, storages.size());
        assertEquals(root.getAbsolutePath(), storages.get(0).rootPath);
        assertEquals(500L * 4096 / 1024, ExternalStorage.getStorageAvailableSpace(app));
        assertEquals(500L * 4096 / 1024, ExternalStorage.getSystemAvailableSize());
        // At 2000 KB no storage is offered; with 5000 available blocks, 20000 KB, the download
        // folder under the root is returned.
        assertNull(ExternalStorage.getAvailableStorageInfo(app));
        ShadowStatFs.registerStats(root, 10000, 6000, 5000);
        assertEquals(root + "/LesyncDownload", ExternalStorage.getAvailableStorageInfo(app).rootPath);
    }

    @Test
    public void checksumsSystemPropertiesAndTheSmsCursors() {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // Checksums of "abc" come back as upper-case hex strings; computeAdler32 gives the same
        // Adler-32 value as a long.
        assertEquals("352441C2", CrcAdlerUtil.crc32(abc));
        assertEquals("024D0127", CrcAdlerUtil.adler32(abc));
        assertEquals(0x024D0127L, CrcAdlerUtil.computeAdler32(abc));
        assertEquals("35", SystemPropertiesProxy.get(app, "ro.build.version.sdk"));
        // A missing key returns the given default.
        assertEquals("none", SystemPropertiesProxy.get(app, "no.such.property", "none"));

        sms(1, "100", 10L);
        sms(2, "200", 20L);
        sms(3, "100", 30L);
        SmsDaoImpl dao = new SmsDaoImpl();
        // Of rows of types 1, 2 and 3, getSmsCursor counts two without a selection, one for
        // address 100, and one dated after 15. This shows that the type-3 row is left out, while
        // the autobackup check cursor returns all three.
        assertEquals(2, count(dao.getSmsCursor(app, null, null, null)));
        assertEquals(1, count(dao.getSmsCursor(app, "address=?", new String[] {"100"}, null)));
        assertEquals(1, count(dao.getSmsCursor(app, new String[] {"date"}, "date>?", new String[] {"15"}, null)));
        assertEquals(3, count(dao.getAutobackupCheckCursor(app, new String[] {"date"})));
    }

    private String backUpSms(long time) throws Exception {
        // The archive path is chosen in advance from the SMS- prefix, the backup time, index 0 and
        // .zip, and is handed to the task when it asks.
        String path = SDCardBackupUtil.getExportFilePath(app, "SMS-", time, 0, ".zip");
        SmsSDcardBackupTask task = new SmsSDcardBackupTask(app, time);
        // The resolver answers only the backup-path question and returns null for any other.
        task.setProblemResolver((name, c) -> SmsSDcardBackupTask.SMS_BACKUP_FILE_FULL_PATH.equals(name) ? path : null);
        task.start();
        assertEquals(0, task.getResult());
        return path;
    }

    private String backUpApps(long time) throws Exception {
        // App backups get a path with no extension.
        String path = SDCardBackupUtil.getExportFilePath(app, "APP-", time, 0, "");
        List<AppInfo> list = new ArrayList<>(new AppManagerImpl(app).queryLocalAppList(true));
        AppSDcardBackupTask task = new AppSDcardBackupTask(app);
        // Answers the app-list question with the installed apps, the path question with the chosen
        // path, and any other question with the backup time as a Long.
        task.setProblemResolver((name, c) -> AppSDCardTask.PROBLEM_GET_APP_DATA_LIST.equals(name) ? list
                : AppSDcardBackupTask.BACKUP_FILE_FULL_PATH.equals(name) ? path : Long.valueOf(time));
        task.start();
        assertEquals(0, task.getResult());
        return path;
    }

    private void sms(int type, String address, long date) {
        ContentValues values = new ContentValues();
        // Every message goes into thread 1.
        values.put("thread_id", 1);
        values.put("address", address);
        values.put("type", type);
        values.put("date", date);
        app.getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    /**
     * Closes the cursor even when getCount throws.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
