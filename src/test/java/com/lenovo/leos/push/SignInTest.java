package com.lenovo.leos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lenovo.leos.weibo.WeiboAuthenServiceL;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stub.Host;
import stub.server.LoopbackServer;
import stub.server.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String REALM = "pushservice.lps.lenovo.com";
    private static final String USER = "ann@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
    private final PsAuthenServiceL.OnAuthenListener listener = (ok, data) -> answers.add(ok + ":" + data);
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(app);
    }

    @Test
    public void theDeviceRegistersAPidAndGetsServiceTickets() {
        String st = PsAuthenService.getStData(app, REALM);
        assertNotNull(PsAuthenService.getLastError(), st);
        assertEquals("", PsAuthenService.getLastError());
        assertEquals(PsPushUserData.getValue(app, "PushUser", "UserName"), SignInServer.owner(st));
        assertEquals(st, PsAuthenService.getStData(app, REALM));
        assertNotEquals(st, PsAuthenService.getStData(app, REALM, true));
        assertEquals(PsAuthenService.PUSHUSER_ONLINE, PsAuthenService.getStatus(app));
    }

    @Test
    public void aUserSignsInThroughTheDialogAndGetsServiceTickets() throws Exception {
        assertEquals(0, PsUserServerToolkitL.registerAccount(app, USER, "pw 1", "c1", "1234"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(PsAuthenServiceL.LENOVOUSER_OFFLINE, PsAuthenServiceL.getStatus(activity));

        PsAuthenServiceL.getStData(activity, REALM, listener);
        assertEquals("Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        String st = signIn(USER, "pw 1").substring(5);
        assertEquals(USER, SignInServer.owner(st));
        assertEquals(PsAuthenServiceL.LENOVOUSER_ONLINE, PsAuthenServiceL.getStatus(app));
        assertEquals(USER, PsAuthenServiceL.getUserName(app));
        assertEquals("email", PsAuthenServiceL.getType(app));
        assertEquals(st, PsAuthenServiceL.getStData(app, REALM));
        String fresh = PsAuthenServiceL.getStData(app, REALM, true);
        assertNotEquals(st, fresh);
        PsAuthenServiceL.getStData(app, REALM, listener, false);
        assertEquals("true:" + fresh, answers.poll(10, TimeUnit.SECONDS));
        assertEquals(USER, SignInServer.owner(PsUserServerToolkitL.loginUserST(app, REALM, USER, "pw 1")));

        PsAuthenServiceL.verifyUserPasswd(activity, listener);
        type(3, "pw 1", AlertDialog.BUTTON_POSITIVE);
        assertEquals("true:", answers.poll());
    }

    @Test
    public void aWrongPasswordOrCancelInTheDialogIsReported() throws Exception {
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PsAuthenServiceL.getStData(activity, REALM, listener);
        assertEquals("false:USS-0101", signIn(USER, "pw2"));
        assertEquals("101", PsAuthenServiceL.getLastError());
        assertEquals("The password is wrong.", PsAuthenServiceL.getLastErrorString());

        PsAuthenServiceL.getStData(activity, REALM, listener, true);
        type(2, "", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("false:cancel", answers.poll());
        assertEquals("Signing in was cancelled.", PsAuthenServiceL.getLastErrorString());
        assertEquals(PsAuthenServiceL.LENOVOUSER_OFFLINE, PsAuthenServiceL.getStatus(app));
    }

    @Test
    public void expiredTicketsAreRenewed() {
        String deviceSt = PsAuthenService.getStData(app, REALM);
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        SignInServer.passTime(SignInServer.TGT_TTL);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(SignInServer.TGT_TTL));
        assertNull(SignInServer.owner(deviceSt));

        String st = PsAuthenService.getStData(app, REALM, true);
        assertEquals(PsPushUserData.getValue(app, "PushUser", "UserName"), SignInServer.owner(st));
        assertEquals(USER, SignInServer.owner(PsAuthenServiceL.getStData(app, REALM, true)));
    }

    @Test
    public void accountsAreRegisteredCheckedChangedAndSignedOut() {
        assertEquals(0, PsUserServerToolkitL.registerAccount(app, "13800000000", "pw1", "c1", "1234"));
        assertEquals(111, PsUserServerToolkitL.registerAccount(app, "13800000000", "pw1", "c1", "1234"));
        assertEquals(0, PsUserServerToolkitL.getVerifyInfo(app, "13800000000", "pw1"));
        assertEquals(103, PsUserServerToolkitL.getVerifyInfo(app, "13900000000", "pw1"));
        assertEquals(0, PsUserServerToolkitL.forgetPassword(app, "13800000000", "c1", "1234"));
        assertNotNull(PsCaptServerToolkit.captGetImage(app, "c1"));

        PsUserServerToolkitL.loginUser(app, "13800000000", "pw1");
        assertEquals("msisdn", PsAuthenServiceL.getType(app));
        assertEquals(101, PsUserServerToolkitL.setPasswdInfo(app, "pw0", "pw2"));
        assertEquals(0, PsUserServerToolkitL.setPasswdInfo(app, "pw1", "pw2"));
        assertEquals("USS-0101", PsUserServerToolkitL.loginUser(app, "13800000000", "pw1"));

        assertEquals(0, PsUserServerToolkitL.logout(app));
        assertEquals(PsAuthenServiceL.LENOVOUSER_OFFLINE, PsAuthenServiceL.getStatus(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.stream().filter(i -> "android.intent.action.LENOVOUSER_STATUS".equals(i.getAction()))
                .reduce((a, b) -> b).get();
        assertEquals("1", last.getStringExtra("status"));
        assertNull(PsAuthenServiceL.getStData(app, REALM));
        assertEquals("202", PsAuthenServiceL.getLastError());
        assertEquals("You are not signed in.", PsAuthenServiceL.getLastErrorString());
    }

    @Test
    public void aThirdPartyTokenSetIsTheTokenGotBackUntilUnbound() {
        PsUserServerToolkitL.registerAccount(app, USER, "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, USER, "pw1");
        assertEquals(0, PsUserServerRequestL.setThirdAccount(app, "qq", "u7", "Ann", "tok", "sec"));
        assertEquals("tok:sec:u7:Ann", PsUserServerRequestL.getThirdAccount(app, "qq"));
        assertEquals(0, PsUserServerRequestL.clearThirdAccount(app, "qq"));
        assertEquals("USS-0404", PsUserServerRequestL.getThirdAccount(app, "qq"));

        WeiboAuthenServiceL.setWeiboTokenToServer(app, "wtok", "wsec", "w9", "sina", "key");
        assertTrue(WeiboAuthenServiceL.getWeiboTokenFromServer(app, "key").contains("<accesstoken>wtok<"));
        assertTrue(WeiboAuthenServiceL.unbindWeibo(app, "key"));
        assertEquals("-1", WeiboAuthenServiceL.getWeiboTokenFromServer(app, "key"));
        assertFalse(WeiboAuthenServiceL.unbindWeibo(app, "key"));
    }

    @Test
    public void addressesAreLookedUpCachedUntilTheirTtlAndFallBackWithoutADeviceId() {
        assertEquals(server.url(), PsServerInfo.queryServerUrl(app, "uss"));
        assertEquals(List.of(server.url()), PsServerInfo.queryServerUrlV(app, "psb"));
        PsPushUserData.setValue(app, "UrlCache", "ussurl", "http://cached.invalid/");
        assertEquals("http://cached.invalid/", PsServerInfo.queryServerUrl(app, "uss"));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertEquals(server.url(), PsServerInfo.queryServerUrl(app, "uss"));

        PsPushUserData.setValue(app, "UrlData", "mail", "http://fallback.invalid/");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("http://fallback.invalid/", PsServerInfo.queryServerUrl(app, "mail"));
    }

    /** Types into the open login dialog, presses OK and waits for the callback. */
    private String signIn(String user, String password) throws Exception {
        type(2, user, AlertDialog.BUTTON_POSITIVE - 100);
        type(4, password, AlertDialog.BUTTON_POSITIVE);
        return answers.poll(10, TimeUnit.SECONDS);
    }

    /** Types into the field at index of the open dialog's form, then presses button (if it is one). */
    private void type(int index, String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        if (form.getChildAt(0) instanceof ViewGroup) {
            form = (ViewGroup) form.getChildAt(0);
        }
        ((EditText) form.getChildAt(index)).setText(text);
        if (button > -100) {
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
