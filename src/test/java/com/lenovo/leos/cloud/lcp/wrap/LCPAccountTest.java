/*
 * These tests check LCPAccount's sign-in flow with an Activity, the Robolectric AlertDialog shadow
 * and a stub sign-in server. The callback turns each outcome into a string in results, "ok:" plus
 * the ticket or "code:message". answerDialog waits for a new login dialog, fills in the user and
 * password, and presses a button. next() polls the main looper until a result arrives.
 * SignInServer.owner maps an issued ticket back to its user.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lenovo.leos.push.PsUserServerToolkitL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Host;
import stub.server.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LCPAccountTest {
    private static final String USER = "bo@example.com";
    private final List<String> results = new ArrayList<>();
    /**
     * onSuccess and onFail are recorded in the same list, so next() returns either kind in the
     * order they arrived.
     */
    private final LCPAccount.Callback callback = new LCPAccount.Callback() {
        public void onSuccess(String lpsust) {
            results.add("ok:" + lpsust);
        }

        public void onFail(int code, String msg) {
            results.add(code + ":" + msg);
        }
    };
    private Activity activity;
    private LCPAccount account;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.setUp(activity);
        PsUserServerToolkitL.registerAccount(activity, USER, "pw1", "c1", "1234");
        account = new LCPAccount(activity);
    }

    @Test
    public void signingInThroughTheDialogGivesTheServiceTicket() throws Exception {
        assertFalse(account.isOnline());
        account.checkLoginAndAuthThenDo(callback);
        // Dropping the three-character "ok:" prefix leaves the service ticket. The server must
        // know it as USER's ticket, and the account must then report that user online.
        String st = answerDialog("pw1", AlertDialog.BUTTON_POSITIVE).substring(3);
        assertEquals(USER, SignInServer.owner(st));
        assertTrue(account.isOnline());
        assertEquals(USER, account.userId());
        assertEquals(st, account.lpust());
        // lpust(true) must also give a ticket the server maps to USER.
        assertEquals(USER, SignInServer.owner(account.lpust(true)));

        // Once online, checkLoginThenDo succeeds without a dialog and passes the account's current
        // ticket.
        account.checkLoginThenDo(callback);
        assertEquals("ok:" + account.lpust(), next());
    }

    @Test
    public void cancelWrongPasswordAndOfflineAreReportedAsFailures() throws Exception {
        account.checkLoginAndAuthThenDo(callback);
        // Cancel reports CODE_ERROR_CANCEL with an empty message. A wrong password reports
        // CODE_ERROR_SERVER with the server's text.
        assertEquals(LCPAccount.CODE_ERROR_CANCEL + ":", answerDialog("", AlertDialog.BUTTON_NEGATIVE));
        account.checkLoginAndAuthThenDo(callback);
        assertEquals(LCPAccount.CODE_ERROR_SERVER + ":The password is wrong.",
                answerDialog("pw2", AlertDialog.BUTTON_POSITIVE));
        // Still offline after those failures, checkLoginThenDo reports CODE_ERROR_NONE with an
        // empty message and shows no dialog.
        account.checkLoginThenDo(callback);
        assertEquals(LCPAccount.CODE_ERROR_NONE + ":", next());
    }

    @Test
    public void theAccountPageIsTheLoginDialogWhenOffline() {
        account.accountGUI();
        assertEquals("Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Waits for the login dialog, types the password and presses button, then waits for the result. */
    private String answerDialog(String password, int button) throws Exception {
        // The dialog found now is the previous one, if any. Looping until a different one is the
        // latest waits for the dialog that this sign-in opens, for at most 500 rounds, about five
        // seconds; after that it goes on with whatever dialog is latest.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The form is the first child of the dialog's view. Children 2 and 4 are the user and
        // password fields, so this depends on the form's child order.
        ViewGroup form = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        ((EditText) form.getChildAt(2)).setText(USER);
        ((EditText) form.getChildAt(4)).setText(password);
        dialog.getButton(button).performClick();
        return next();
    }

    private String next() throws Exception {
        // The same bounded wait, for a callback result. If none arrives, remove(0) on the empty
        // list throws and the test fails.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            idle();
        }
        return results.remove(0);
    }

    private static void idle() throws InterruptedException {
        // The sleep gives other threads time to run. idle() then runs what they posted to the main
        // looper, where the dialog and the callbacks run.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
