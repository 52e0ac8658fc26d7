/*
 * Checks three push settings stores and the broadcasts they send: each write to user data, conf
 * data or app data is announced by an intent whose sid extra names the section or content id.
 * sent() turns the recorded broadcasts into "action sid" strings and clears them, so each
 * assertion sees only what happened since the previous call. Conf tests set the push window
 * relative to the current minute and compare the order of on-off and conf broadcasts outside and
 * inside it. The last test registers real-time push and expects the interval to drop to 0 and then
 * come back.
 */
package com.lenovo.leos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        // Cleared so that only intents sent by the test body are counted.
        Shadows.shadowOf(app).clearBroadcastIntents();
    }

    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            // A missing sid extra shows up as the text "null".
            actions.add(i.getAction() + " " + i.getStringExtra("sid"));
        }
        // Clearing here means two sent() calls in a row never report the same intent twice.
        Shadows.shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void userDataIsReadBackAndEachWriteIsBroadcast() {
        // Two writes to the same key give two broadcasts; the second value replaces the first.
        assertTrue(PsPushUserData.setValue(app, "PushMail", "Account", "a@example.org"));
        assertTrue(PsPushUserData.setValue(app, "PushMail", "Account", "b@example.org"));
        assertEquals("b@example.org", PsPushUserData.getValue(app, "PushMail", "Account"));
        assertEquals(List.of("android.intent.action.PUSHUSER_UPDATE PushMail", "android.intent.action.PUSHUSER_UPDATE PushMail"), sent());
        // Adds a value under the PURealmid section; getPridValues is expected to list it.
        PsPushUserData.addValue(app, "PURealmid", "r1", "pushmail.lps.lenovo.com");
        assertEquals(List.of("pushmail.lps.lenovo.com"), PsPushUserData.getPridValues(app));
        // After delAllValue the section is gone, so reads return null.
        assertTrue(PsPushUserData.delAllValue(app, "PushMail"));
        assertNull(PsPushUserData.getValue(app, "PushMail", "Account"));
    }

    private static String inMinutes(int add) {
        android.text.format.Time now = new android.text.format.Time();
        now.setToNow();
        // Minutes since midnight plus the offset, wrapped at 1440: at 23:59 with add 2, 1439 + 2 =
        // 1441 and 1441 % 1440 = 1, giving "0:1".
        int m = (now.hour * 60 + now.minute + add) % 1440;
        // Minutes are not zero-padded, so 8:05 comes out as "8:5", and the test relies on the conf
        // code reading that form.
        return m / 60 + ":" + m % 60;
    }

    @Test
    public void confDataBroadcastsAPushServiceChangeInsideThePushWindowOnly() {
        PsPushConfData.setValue(app, "PushService", "PushOnoff", "0");
        // The window opens one minute from now, so the current time lies outside it.
        PsPushConfData.setValue(app, "PushService", "PushStartTime", inMinutes(1));
        PsPushConfData.setValue(app, "PushService", "PushStopTime", inMinutes(2));
        // Drops the broadcasts from the setup writes.
        sent();
        assertTrue(PsPushConfData.setValue(app, "PushService", "PushOnoff", "1"));
        assertTrue(PsPushConfData.setValue(app, "PushService", "PushFileLimit", "9"));
        assertTrue(PsPushConfData.setValue(app, "PushService", "PushFileLimit", "8"));
        // Outside the window the expected order is on-off first, then a single conf update, though
        // PushFileLimit was written twice.
        assertEquals(List.of("android.intent.action.PUSHONOFF_UPDATE PushService",
                "android.intent.action.PUSHCONF_UPDATE PushService"), sent());
        // Start and stop both equal the current minute, which places now inside the window unless
        // the minute changes between calls.
        PsPushConfData.setValue(app, "PushService", "PushStartTime", inMinutes(0));
        PsPushConfData.setValue(app, "PushService", "PushStopTime", inMinutes(0));
        sent();
        PsPushConfData.setValue(app, "PushService", "PushOnoff", "0");
        // Inside the window the expected order is reversed: the conf update comes first, then the
        // on-off update.
        assertEquals(List.of("android.intent.action.PUSHCONF_UPDATE PushService",
                "android.intent.action.PUSHONOFF_UPDATE PushService"), sent());
        assertEquals("0", PsPushConfData.getValue(app, "PushService", "PushOnoff"));
    }

    @Test
    public void appDataCreatesTheAppsSwitchesAndAnnouncesInsertUpdateAndUninstall() {
        PsPushConfData.setValue(app, "PushService", "PushStartTime", "0:00");
        PsPushConfData.setValue(app, "PushService", "PushStopTime", "23:59");
        sent();
        // The last argument is stored as cmtype; registering the app is expected to create its
        // switches, including PushRequire "1" for the sid.
        assertTrue(PsPushAppData.setValue(app, "7", "news", "rcntn01", "0", "2"));
        assertEquals("1", PsPushConfData.getValue(app, "rcntn01", "PushRequire"));
        assertTrue(PsPushAppData.setValue(app, "7", "news", "rcntn01", "0", "3"));
        assertEquals("3", PsPushAppData.getValue(app, "rcntn01").getAsString("cmtype"));
        assertTrue(PsPushAppData.delValue(app, "news"));
        // Deleting the app by name removes the sid's conf values as well.
        assertNull(PsPushConfData.getValue(app, "rcntn01", "Onoff"));
        String conf = "android.intent.action.PUSHCONF_UPDATE rcntn01";
        // Three conf updates while the switches are created, then insert, update and an uninstall
        // action, all for rcntn01.
        assertEquals(List.of(conf, conf, conf, "android.intent.action.PUSHAPP_INSERT rcntn01", "android.intent.action.PUSHAPP_UPDATE rcntn01",
                "ContentManager.uninstall rcntn01"), sent());
        // With the only app deleted, getAllValue returns null.
        assertNull(PsPushAppData.getAllValue(app));
    }

    @Test
    public void realTimePushRegistrationSwitchesTheInterval() {
        PsPushConfData.setValue(app, "PushService", "PushStartTime", "0:00");
        PsPushConfData.setValue(app, "PushService", "PushStopTime", "23:59");
        PsPushConfData.setValue(app, "PushService", "PushInternalTime", "14");
        // Registering sets IsBindedPush to "1" and the interval to "0"; unregistering is expected
        // to restore the earlier "14".
        PsPushSettings.registerRTPushService(app);
        assertEquals("1", PsPushUserData.getValue(app, "PushMail", "IsBindedPush"));
        assertEquals("0", PsPushConfData.getValue(app, "PushService", "PushInternalTime"));
        PsPushSettings.unregisterRTPushService(app);
        assertEquals("0", PsPushUserData.getValue(app, "PushMail", "IsBindedPush"));
        assertEquals("14", PsPushConfData.getValue(app, "PushService", "PushInternalTime"));
        assertFalse(sent().isEmpty());
    }
}
