/*
 * Checks three behaviours of the EPC helpers under Robolectric: each secure screen sends a
 * policy-check broadcast when it comes up, an illegal pattern entry starts a named service with a
 * config naming a push-mail target, and the retry limits for wipe and for verify codes are read
 * from system settings. Every check looks at what Robolectric's shadows of the application
 * recorded, such as broadcasts, started services and settings, rather than at return values.
 */
package com.lenovo.leos.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;


import com.lenovo.leos.epc.utils.EpcUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EpcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everySecureScreenAsksForAPolicyCheckOnResume() {
        Class<?>[] screens = {SecurityActivity.class, SecurityListActivity.class,
                SecurityExpandableListActivity.class, SecurityPreferenceActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            // The broadcast list belongs to the shared application and grows across loop passes,
            // so only its last entry is checked; setup() takes the activity through create, start
            // and resume.
            List<Intent> sent = Shadows.shadowOf(activity.getApplication()).getBroadcastIntents();
            assertEquals("com.lenovo.epc.intent.action.checkpolicies", sent.get(sent.size() - 1).getAction());
        }
    }

    @Test
    public void anIllegalPatternStartsTheEpcServiceWithAnEraseConfig() {
        EpcUtils.illegalPatternInput(app);
        // getNextStartedService takes the first service start recorded since the test began; if
        // none was recorded it returns null, and the next line then throws.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("com.lenovo.epc.intent.action.newconfig", started.getAction());
        assertEquals("com.lenovo.epc.EPManager", started.getComponent().getClassName());
        assertTrue(started.getStringExtra("com.lenovo.epc.intent.extra.config").contains("<Target>PushEMail</Target>"));
    }

    @Test
    public void retryLimitsComeFromSystemSettings() {
        // No value has been written yet, so 0 is expected as the default.
        assertEquals(0, EpcUtils.getMaximumFailedPasswordsForWipe(app));
        Settings.System.putInt(app.getContentResolver(), EpcUtils.POLICY_POPO_RETRY_TIMES, 5);
        Settings.System.putInt(app.getContentResolver(), EpcUtils.POLICY_POPO_VERIFY_RETRY_TIMES, 3);
        assertEquals(5, EpcUtils.getMaximumFailedPasswordsForWipe(app));
        assertEquals(3, EpcUtils.getMaximumFailedPasswordsForVerifyCode(app));
    }
}
