/*
 * Checks that the cloud sync API refuses a second backup for a task id that is still running, and
 * refuses a task id that has no cloud task. Three latches set the order. "started" fires when the
 * first SETTING backup reaches onStart, "release" holds it inside onStart, and "finished" fires
 * once it ends. The duplicate call is made only while the first backup is held, and the listener
 * is cleared before the unsupported-id call.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class LCPSyncAPICloudImplTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRunningIdIsRefusedAndAnIdWithoutTaskIsUnsupported() throws Exception {
        Host.setUp(app);
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance(app);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        // onStart blocks for up to 10 s until release counts down, which keeps the first backup
        // running while the second call is made.
        api.setProgressListenter(BackupTaskID.SETTING, new ProgressListener() {
            public void onStart(Bundle params) {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            public void onProgress(long current, long total, Bundle params) {
            }

            public void onSubProgress(long current, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
                finished.countDown();
            }
        });
        // The test relies on backup running its task off the calling thread. Otherwise the
        // blocking onStart would stall this call, and the duplicate check would come too late.
        api.backup(BackupTaskID.SETTING);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        try {
            // The first backup is still held in onStart, so this call must throw
            // DuplicateTaskException.
            api.backup(BackupTaskID.SETTING);
            fail("a second settings backup started");
        } catch (DuplicateTaskException expected) {
            // the first one still runs
        }
        // Releasing the latch lets the first backup finish. Its onFinish must arrive within 20 s.
        release.countDown();
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        // A null listener clears the SETTING listener before the next call.
        api.setProgressListenter(BackupTaskID.SETTING, null);
        try {
            // There is no cloud task for MMS, so the call must throw UnSupportedTaskTypeException.
            api.backup(BackupTaskID.MMS);
            fail("MMS cloud backup has no task");
        } catch (UnSupportedTaskTypeException expected) {
            // no MMS cloud backup task in the SDK
        }
    }
}
