/*
 * Checks cloud app backup and restore against the device stub. setUp signs in and installs
 * com.example.one at version 3 and com.example.two at version 5, and only the first app gets a
 * data file. backUp runs the APP backup through the shared cloud API singleton and feeds it the
 * list of apps not yet in the cloud. restore runs an AppDataRestoreTask directly and records every
 * problem it asks its resolver. Every finish bundle goes into one queue, and each helper takes its
 * own result from that queue. The tests cover reinstalling apps with their data, counting and
 * deleting cloud entries, replacing a newer local version, and running out of space.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppDataBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppDataRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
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

import stub.Device;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class AppCloudTaskTest {
    /**
     * These bytes are written into com.example.one's data directory. Restores are checked by
     * reading that file back and comparing it with them.
     */
    private static final byte[] SAVED = "high score 42".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The queue holds up to 4 bundles, and add throws if it is full. Each test polls one bundle
     * for each task it runs.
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
    private AppManager manager;

    @Before
    public void setUp() throws Exception {
        // Host and Device are both set up before the account is signed in and the two stub apps
        // are installed.
        Host.setUp(app);
        Device.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "apps@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "apps@example.com", "pw1");
        Device.install(app, Device.apk("com.example.one", 3, "One"));
        Device.install(app, Device.apk("com.example.two", 5, "Two"));
        Files.write(new File(Device.dataDir("com.example.one"), "scores").toPath(), SAVED);
        manager = new AppManagerImpl(app);
    }

    /** The apps to back up, as the backup check sorts them, with the data size of the first. */
    private List<AppInfo> backupList() throws Exception {
        // Copies the apps that the check with true reports as NOT_EXISTS. com.example.one gets its
        // measured data size and every other app gets 0, so only one app carries data. This is why
        // the cloud later counts 1 data entry against 2 apps.
        List<AppInfo> list = new ArrayList<>(manager.queryCheksumAppList(true).get(AppStatus.NOT_EXISTS));
        Map<String, Long> sizes = manager.queryAppDataSpaceSize();
        for (AppInfo info : list) {
            info.setAppDataSize("com.example.one".equals(info.getPackageName()) ? sizes.get("com.example.one") : 0L);
        }
        return list;
    }

    private void backUp() throws Exception {
        List<AppInfo> list = backupList();
        // The listener and resolver go on the shared singleton for APP before backup starts. The
        // resolver answers only PROBLEM_GET_APP_DATA_BACKUP_LIST, with the list, and returns null
        // for any other problem.
        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(BackupTaskID.APP, listener);
        LCPSyncAPICloudImpl.getInstance(app).setProblemResolver(BackupTaskID.APP, (name, context) ->
                AppDataBackupTask.PROBLEM_GET_APP_DATA_BACKUP_LIST.equals(name) ? list : null);
        LCPSyncAPICloudImpl.getInstance(app).backup(BackupTaskID.APP);
        // Waits up to 30 s. A timeout gives null, and the next line then fails.
        Bundle backedUp = finished.poll(30, TimeUnit.SECONDS);
        assertEquals(0, backedUp.getInt("result"));
        assertEquals(2, backedUp.getInt("countOfAdd"));
    }

    /**
     * The resolver stores each problem name with its context in asked and returns cloud only for
     * PROBLEM_GET_APP_DATA_RESTORE_LIST. Only a 1 s wait follows start.
     */
    private int restore(List<AppInfo> cloud, Map<String, Object> asked) throws Exception {
        AppDataRestoreTask restore = new AppDataRestoreTask(app);
        restore.setProblemResolver((name, context) -> {
            asked.put(name, context);
            return AppDataRestoreTask.PROBLEM_GET_APP_DATA_RESTORE_LIST.equals(name) ? cloud : null;
        });
        restore.setProgressListener(listener);
        restore.start();
        return finished.poll(1, TimeUnit.SECONDS).getInt("result");
    }

    @Test
    public void appsBackedUpWithTheirDataAreInstalledAgainWithItOnRestore() throws Exception {
        backUp();
        // After backup, both apps are reported as BACKUPED.
        assertEquals(2, manager.queryCheksumAppList(false).get(AppStatus.BACKUPED).size());

        Device.uninstall(app, "com.example.one");
        Device.uninstall(app, "com.example.two");
        // With both apps uninstalled, the false query lists both under NEW_VERSION. Passing true
        // narrows that list to one app.
        List<AppInfo> cloud = manager.queryRestoreAppList(false).get(AppStatus.NEW_VERSION);
        assertEquals(2, cloud.size());
        assertEquals(1, manager.queryRestoreAppList(true).get(AppStatus.NEW_VERSION).size());
        assertEquals(0, restore(cloud, new HashMap<>()));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.one", "3"));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.two", "5"));
        // The restored data file must match SAVED byte for byte.
        assertArrayEquals(SAVED, Files.readAllBytes(new File(Device.dataDir("com.example.one"), "scores").toPath()));
    }

    @Test
    public void theCloudListsCountsAndDeletesWhatTheUserBackedUp() throws Exception {
        backUp();
        // The cloud holds 2 apps but only 1 data entry, because only com.example.one was given a
        // non-zero data size.
        assertEquals(2, manager.getCloudAppCount());
        assertEquals(1, manager.getCloudAppDataCount());
        Device.uninstall(app, "com.example.two");
        // com.example.two is uninstalled, but a one-byte file is left at its download path. The
        // restore query then lists it as NOT_INSTALL.
        Files.write(LocalAppUtils.getDownloadFileApp("com.example.two").toPath(), new byte[] {1});
        Map<AppStatus, List<AppInfo>> sorted = manager.queryRestoreAppList(false);
        assertEquals("com.example.two", sorted.get(AppStatus.NOT_INSTALL).get(0).getPackageName());
        List<AppInfo> cloud = new ArrayList<>(sorted.get(AppStatus.NOT_EXISTS));
        cloud.addAll(sorted.get(AppStatus.NOT_INSTALL));
        // Deleting data removes the single data entry. Deleting apps then removes both apps, and
        // both counts end at 0.
        assertEquals(1, manager.deleteAppDataList(cloud).getCount());
        assertEquals(0, manager.getCloudAppDataCount());
        assertEquals(2, manager.deleteAppList(cloud).getCount());
        assertEquals(0, manager.getCloudAppCount());
    }

    @Test
    public void aNewerLocalVersionIsUninstalledForTheCloudOneAndTheSameVersionIsLeft() throws Exception {
        backUp();
        // This list is taken while both apps are installed at their backed-up versions. After
        // that, com.example.one is upgraded to version 4.
        List<AppInfo> cloud = manager.queryRestoreAppList(false).get(AppStatus.NOT_EXISTS);
        Device.install(app, Device.apk("com.example.one", 4, "One"));
        Map<String, Object> asked = new HashMap<>();
        // The restore puts com.example.one back at version 3 and asks the
        // RESOLVER_UNINSTALL_VERSION_CODE problem. com.example.two stays at version 5.
        assertEquals(0, restore(cloud, asked));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.one", "3"));
        assertTrue(asked.containsKey(AppDataRestoreTask.RESOLVER_UNINSTALL_VERSION_CODE));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.two", "5"));
    }

    @Test
    public void tooLittleSpaceForTheDataEndsTheBackupWith7() throws Exception {
        // 1 << 20 = 1,048,576 bytes of free space. The backup is expected to end with result 7.
        Device.setFreeSpace(1 << 20);
        AppDataBackupTask backup = new AppDataBackupTask(app);
        List<AppInfo> list = backupList();
        // This resolver returns the list for every problem name.
        backup.setProblemResolver((name, context) -> list);
        backup.setProgressListener(listener);
        backup.start();
        assertEquals(7, finished.poll(1, TimeUnit.SECONDS).getInt("result"));
    }
}
