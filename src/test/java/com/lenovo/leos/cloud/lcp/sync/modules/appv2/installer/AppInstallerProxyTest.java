/*
 * Robolectric tests for the install routes of AppInstallerProxy: the root shell, the system
 * install screen, the platform PackageInstaller when INSTALL_PACKAGES is granted, and the app
 * store. Device stubs prepare the device and build the apk. Installs that wait for broadcasts run
 * on a single worker thread while the test thread idles the main looper, so the install and the
 * delivery of its broadcasts can interleave.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.StrictMode;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.Device;
import stub.app.AppStore;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerProxyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One worker thread for the blocking installs. tearDown's shutdownNow interrupts any install
     * still running, so it cannot leak into the next test.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private File apk;

    @Before
    public void setUp() throws Exception {
        Device.setUp(app);
        apk = Device.apk("com.example.one", 3, "One");
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    /** Runs the install off the main thread, delivering the broadcasts it waits for. */
    private int install(Callable<Integer> job) throws Exception {
        Future<Integer> result = worker.submit(job);
        // Polls for up to 20 s, idling the main looper every 20 ms. If the job is still unfinished
        // after that, get throws TimeoutException one second later, failing the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void withoutTheInstallPermissionTheRootShellInstalls() throws Exception {
        // Without INSTALL_PACKAGES, normalInstallApk must report success and leave com.example.one
        // at version 3 installed. It runs directly on the test thread, with no looper idling.
        assertEquals(AppInstaller.INSTALL_RESULT_SUCCESS, new AppInstallerProxy().normalInstallApk(app, apk));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.one", "3"));
    }

    @Test
    public void theSystemInstallerIsHandedTheApkByAUriThatMayLeaveTheApp() throws Exception {
        // as the platform does for an app that targets API 24 or later
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            // The system route blocks while it polls for the package, so it runs on the worker
            // while the test thread plays the part of the installer.
            Future<Integer> result = worker.submit(() -> new AppInstallerProxy().systemInstallApk(app, apk));
            Intent shown = null;
            // Waits up to 20 s for the install intent. If none is started, shown stays null and
            // the read below fails.
            for (long end = System.currentTimeMillis() + 20000; shown == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shown = shadowOf(app).getNextStartedActivity();
            }
            File read = new File(Device.dir("installer"), "one.apk");
            // Reads the apk the way the installer would, through the content resolver and the
            // intent's Uri. It then installs the copy so the worker's poll finds the package.
            try (InputStream in = app.getContentResolver().openInputStream(shown.getData())) {
                Files.copy(in, read.toPath());
            }
            Device.install(app, read);
            assertEquals(AppInstaller.INSTALL_RESULT_SUCCESS, (int) result.get(20, TimeUnit.SECONDS));
        } finally {
            // Restores the default in finally so the death-on-file-Uri rule does not carry into
            // later tests.
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
    }

    @Test
    public void withTheInstallPermissionThePlatformInstallerIsUsed() throws Exception {
        // With the permission granted, slientInstallApk is expected to go through the platform
        // PackageInstaller. The last assertion checks that a session was opened for
        // com.example.one.
        shadowOf(app).grantPermissions("android.permission.INSTALL_PACKAGES");
        PackageInstaller platform = app.getPackageManager().getPackageInstaller();
        assertEquals(AppInstaller.INSTALL_RESULT_SUCCESS,
                install(() -> new AppInstallerProxy().slientInstallApk(app, apk)));
        assertEquals("com.example.one", platform.getAllSessions().get(0).getAppPackageName());
    }

    @Test
    public void theStoreInstallsWhenItIsThereAndAnswers3WhenItIsNot() throws Exception {
        // Before AppStore.install the store is absent, and the call answers
        // INSTALL_RESULT_FAILED_FILE_NOT_EXIT straight away, without the worker.
        assertEquals(AppInstaller.INSTALL_RESULT_FAILED_FILE_NOT_EXIT, new AppInstallerProxy().tryLeStoreSlientInstall(app, apk));
        AppStore.install(app);
        assertEquals(AppInstaller.INSTALL_RESULT_SUCCESS,
                install(() -> new AppInstallerProxy().tryLeStoreSlientInstall(app, apk)));
        assertTrue(LocalAppUtils.isAppInstalled(app, "com.example.one", "3"));
    }
}
