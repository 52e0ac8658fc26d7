/*
 * Checks app backup to a card folder and restore from it, using the device stub. setUp installs
 * two apps, gives com.example.one a data file, and picks the folder path. backUp runs
 * AppSDcardBackupTask with a resolver that supplies the app list and the folder. The restore reads
 * the app data list back from that folder and feeds it to AppSDcardRestoreTask. Both tasks report
 * their end through one queue, which each step reads without waiting.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.backup.AppSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.restore.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Device;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class AppSDCardTaskTest {
    private static final byte[] SAVED = "level 7".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The queue holds up to 4 bundles. add throws once it is full.
     */
    private final BlockingQueue<Bundle> finished = new ArrayBlockingQueue<>(4);
    private final ProgressListener listener = new ProgressListener() {
        public void onStart(Bundle params) {
        }

        public void onProgress(long current, long total, Bundle params) {
        }

        public void onSubProgress(long current, long total, Bundle params) {
        }

        public void onFinish(Bundle params) {
            finished.add(params);
        }
    };
    private String folder;

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        Device.setUp(app);
        Device.install(app, Device.apk("com.example.one", 3, "One"));
        Device.install(app, Device.apk("com.example.two", 5, "Two"));
        Files.write(new File(Device.dataDir("com.example.one"), "progress").toPath(), SAVED);
        // The folder is the backup target and the restore source. The empty-list test checks that
        // it is never created.
        folder = new File(Device.dir("sdcard/backup"), "APP-1").getPath();
    }

    /**
     * The resolver returns list for PROBLEM_GET_APP_DATA_LIST, folder for BACKUP_FILE_FULL_PATH,
     * and Long 1000 for any other problem. poll() does not wait, so the finish bundle must already
     * be queued when start returns, or null comes back.
     */
    private Bundle backUp(List<AppInfo> list) {
        AppSDcardBackupTask backup = new AppSDcardBackupTask(app);
        backup.setProblemResolver((name, context) -> AppSDCardTask.PROBLEM_GET_APP_DATA_LIST.equals(name) ? list
                : AppSDcardBackupTask.BACKUP_FILE_FULL_PATH.equals(name) ? folder : Long.valueOf(1000L));
        backup.setProgressListener(listener);
        backup.start();
        return finished.poll();
    }

    @Test
    public void appsBackedUpToTheCardAreInstalledAgainWithTheirData() throws Exception {
        // The local app list with true is copied and backed up as a whole.
        List<AppInfo> list = new ArrayList<>(new AppManagerImpl(app).queryLocalAppList(true));
        Bundle done = backUp(list);
        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        // The apk is written under software/ and named by package name and version code:
        // com.example.one plus 3 gives com.example.one3.apk.
        assertTrue(new File(folder, "software/com.example.one3.apk").isFile());

        Device.uninstall(app, "com.example.one");
        Device.uninstall(app, "com.example.two");
        // Both apps are uninstalled first, then the data list is read back from the card folder.
        List<AppInfo> withData = new AppPackageFileReaderV2(folder).readAppDataList(app);
        AppSDcardRestoreTask restore = new AppSDcardRestoreTask(app);
        // The resolver returns withData for PROBLEM_GET_APP_DATA_LIST, folder for
        // PROBLEM_FIND_FILE_PATH, and null for anything else.
        restore.setProblemResolver((name, context) -> AppSDCardTask.PROBLEM_GET_APP_DATA_LIST.equals(name)
                ? withData : AppSDcardRestoreTask.PROBLEM_FIND_FILE_PATH.equals(name) ? folder : null);
        restore.setProgressListener(listener);
        restore.start();
        // As with the backup, the finish bundle must already be queued when start returns.
        done = finished.poll();
        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.one", "3"));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.two", "5"));
        assertArrayEquals(SAVED, Files.readAllBytes(new File(Device.dataDir("com.example.one"), "progress").toPath()));
    }

    @Test
    public void anEmptyListEndsTheBackupWith110() {
        // An empty list must end with result 110 and leave the folder uncreated.
        assertEquals(110, backUp(new ArrayList<AppInfo>()).getInt("result"));
        assertTrue(!new File(folder).exists());
    }
}
