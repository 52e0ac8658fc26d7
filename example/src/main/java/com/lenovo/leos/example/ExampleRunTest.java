package com.lenovo.leos.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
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

/**
 * Runs the example app under Robolectric against the stand-ins: the user has an account and types
 * it into the sign-in dialog; the app does the rest. mvn test -Dtest=ExampleRunTest
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {
    private static final String USER = "example@example.com";
    private static final String PASSWORD = "secret1";

    @Test
    public void theExampleSignsInAndBacksUpTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // the example's manifest entry (example/AndroidManifest.xml)
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, ExampleActivity.class));
        PsUserServerToolkitL.registerAccount(app, USER, PASSWORD, "c1", "1234");

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        ((EditText) form.getChildAt(2)).setText(USER);
        ((EditText) form.getChildAt(4)).setText(PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        for (int i = 0; i < 2000 && !activity.printed().toString().contains("finished"); i++) {
            idle();
        }
        assertTrue(activity.printed().toString(), activity.printed().toString().contains("SETTING BackupTaskID finished: result 0"));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
