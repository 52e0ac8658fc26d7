/*
 * Runs under the libsuperuser Application class and checks RootUtils against the device stub. It
 * runs a command for its output lines, expects a command that prints nothing to report failure,
 * and expects uninstalling a package that is not present to fail. A second test posts a toast from
 * a worker thread and checks it once the main looper is idled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.libsuperuser.Application;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.Device;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RootUtilsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.setUp(app);
    }

    @Test
    public void theVendorShellRunsRootCommandsAndASilentOneCountsAsFailed() throws Exception {
        RootUtils root = RootUtils.getInstance(app);
        assertTrue(root.isRooted());
        String[] out = root.runRootCommandForResult("echo hello");
        // The output comes back as one array entry per line, here the single line "hello".
        assertEquals("[hello]", Arrays.toString(out));
        // ls on a path that does not exist under the stub data directory returns false. unInstall
        // of a package that is not installed also returns false.
        assertFalse(root.runRootCommand("ls " + new File(Device.dir("data"), "none")));
        assertFalse(new BackupUtils(app).unInstall("com.example.none"));
    }

    @Test
    public void aToastFromAnyThreadIsShownOnTheMainThread() throws Exception {
        // The toast is raised on a new thread, and join waits for that thread before the check.
        Thread thread = new Thread(() -> Application.toast(app, "restored"));
        thread.start();
        thread.join();
        // The toast is checked only after the main looper is idled, so the one posted from the
        // worker thread has run by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("restored", ShadowToast.getTextOfLatestToast());
    }
}
