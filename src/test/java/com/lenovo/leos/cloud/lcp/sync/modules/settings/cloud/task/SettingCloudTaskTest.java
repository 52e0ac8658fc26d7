/*
 * These tests check the settings backup and restore. One test sets a ringtone file, a screen-off
 * timeout and a music volume, backs them up through the sync API, and reads the newest
 * "settingAppConfig" profile back from the profiles query API. It then changes all three settings
 * and restores with a SettingRestoreTask whose resolver hands over that profile. The other test
 * cancels a backup as soon as it starts. Both report through listener, which puts each finish
 * bundle into finished.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileQueryAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class SettingCloudTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Capacity 4 is more than the finishes one test produces; add on a full queue would throw.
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
    /**
     * Taken in setUp so both tests use the same AudioManager for the music stream volume.
     */
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "set@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "set@example.com", "pw1");
        audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    @Test
    public void settingsBackedUpThroughTheSyncApiComeBackOnRestore() throws Exception {
        File tone = new File(app.getFilesDir(), "bell.ogg");
        java.nio.file.Files.write(tone.toPath(), new byte[] {1, 2, 3, 4});
        // The ringtone points to a local four-byte file, so the backup must upload it as an
        // attachment. The test later checks the attachment URL and the restored file's size.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toURI().toString());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        LCPSyncAPICloudImpl.getInstance(app).setProgressListenter(BackupTaskID.SETTING, listener);
        LCPSyncAPICloudImpl.getInstance(app).backup(BackupTaskID.SETTING);
        // backup returns before the work ends, so the test waits up to 20 seconds for the finish
        // bundle.
        assertEquals(0, finished.poll(20, TimeUnit.SECONDS).getInt("result"));

        ProfilesBackupInfo latest = ProfilesFileQueryAPI.getInstance(app).queryLatestProfile("settingAppConfig");
        // The profile's data value is JSON. The display section under data keeps the screen-off
        // timeout as a string, hence "60000".
        JSONObject display = new JSONObject(latest.getDataValue()).getJSONObject("data").getJSONObject("display");
        assertEquals("60000", display.getString(Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(latest.getAttachment().startsWith("http://127.0.0.1:"));

        // Every backed-up value is changed and the tone file is deleted, so a passing restore must
        // bring back the stored values and fetch the ringtone again from the attachment.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/none");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        tone.delete();
        SettingRestoreTask restore = new SettingRestoreTask(app);
        // Only PROBLEM_GET_SETTING_CLOUD_BEAN gets an answer, the profile read above; any other
        // problem is answered with null.
        restore.setProblemResolver((name, context) ->
                SettingRestoreTask.PROBLEM_GET_SETTING_CLOUD_BEAN.equals(name) ? latest : null);
        restore.setProgressListener(listener);
        restore.start();

        assertEquals(0, finished.poll(1, TimeUnit.SECONDS).getInt("result"));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        String ring = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        // The restored ringtone is a new URI whose file holds the four original bytes.
        assertNotEquals("content://media/none", ring);
        assertEquals(4, new File(android.net.Uri.parse(ring).getPath()).length());
    }

    @Test
    public void aBackupCancelledWhenItStartsEndsCancelled() throws Exception {
        SettingBackupTask task = new SettingBackupTask(app);
        task.setProgressListener(new ProgressListener() {
            public void onStart(Bundle params) {
                // Cancelling inside onStart stops the task before it stores anything. It finishes
                // with result 1, and no profile exists for the key.
                task.cancel();
            }

            public void onProgress(long current, long total, Bundle params) {
            }

            public void onSubProgress(long current, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
                finished.add(params);
            }
        });
        task.start();
        assertEquals(1, finished.poll(1, TimeUnit.SECONDS).getInt("result"));
        assertTrue(ProfilesFileQueryAPI.getInstance(app).queryProfileList("settingAppConfig").isEmpty());
    }
}
