package com.lenovo.leos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String REALM = "pushservice.lps.lenovo.com";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
    }

    @Test
    public void theDeviceRegistersAPidAndGetsServiceTickets() {
        String st = PsAuthenService.getStData(app, REALM);
        assertNotNull(PsAuthenService.getLastError(), st);
        assertEquals("", PsAuthenService.getLastError());
        assertNotNull(SignInServer.owner(st));
        assertEquals(PsPushUserData.getValue(app, "PushUser", "UserName"), SignInServer.owner(st));
        assertEquals(st, PsAuthenService.getStData(app, REALM));
        assertNotEquals(st, PsAuthenService.getStData(app, REALM, true));
        assertEquals(PsAuthenService.PUSHUSER_ONLINE, PsAuthenService.getStatus(app));
    }
}
