package com.lenovo.leos.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lenovo.leos.push.PsUserServerToolkitL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Host;
import stub.server.CloudFileServer;

/**
 * Runs the example app under Robolectric against the stand-ins: the user has an account and types
 * it into the sign-in dialog; the app does the rest. mvn test -Dtest=ExampleRunTest
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {
    private static final String USER = "example@example.com";
    private static final String PASSWORD = "secret1";

    @Test
    public void theExampleSignsInBacksUpAndStartsTheAutomaticBackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // the example's manifest entry (example/AndroidManifest.xml)
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, ExampleActivity.class));
        PsUserServerToolkitL.registerAccount(app, USER, PASSWORD, "c1", "1234");
        // Turns auto sync on for the three modules that the example's automatic backup enables.
        CloudFileServer.putDefault("autoSyncConfig", null, "{\"contact\":{\"auto_sync\":true},\"sms\":{\"auto_sync\":true},"
                + "\"calendar\":{\"auto_sync\":true}}");
        ContentValues sms = new ContentValues();
        sms.put("address", "10086");
        sms.put("date", 1700000000000L);
        sms.put("type", 1);
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Up to 500 rounds of a 10 ms sleep plus looper idling, about 5 s, for the sign-in dialog
        // to show.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The form is the first child of the dialog's view; its children 2 and 4 are the user and
        // password fields.
        ViewGroup form = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        ((EditText) form.getChildAt(2)).setText(USER);
        ((EditText) form.getChildAt(4)).setText(PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String printed = "";
        // Waits up to 3000 rounds for the calendar finish and two SMS finish lines: one from the
        // chain, one from the automatic backup. indexOf differing from lastIndexOf means the line
        // occurs at least twice.
        for (int i = 0; i < 3000 && !(printed.contains("CALENDAR SyncTaskID finished")
                && printed.indexOf("SMS BackupTaskID finished") != printed.lastIndexOf("SMS BackupTaskID finished")); i++) {
            idle();
            printed = activity.printed().toString();
        }
        // Each message is the whole printed log, so a failing check shows every step.
        assertTrue(printed, printed.contains("SETTING BackupTaskID finished: result 0"));
        assertTrue(printed, printed.contains("CONTACT SyncTaskID finished: result 0"));
        assertTrue(printed, printed.contains("SMS BackupTaskID finished: result 0"));
        assertTrue(printed, printed.contains("automatic backup started: true"));
        assertTrue(printed, printed.contains("CALENDAR SyncTaskID finished: result 0"));
    }

    /**
     * The sleep gives background work time, then idle runs whatever it posted to the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
