/*
 * Exercises two licence checkers. The one in this package reports through a callback and is
 * expected to show an alert when given an Activity; the one in the security package returns a
 * boolean. Each variant also has a findId that reads an app id from its own appstore content
 * provider. setUp prepares the host and fixes the device id that a licence file is compared
 * against.
 */
package com.lenovo.leos.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        // The second test relies on this exact device id: only a licence sealed for it is expected
        // to pass.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    @Test
    public void withoutALicenceFileTheServerRefusesAndTheCheckFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        // This call passes an Activity and true and then waits for an alert dialog; the other test
        // passes the application and false and reads its result straight away.
        License.verifyLicense(activity, "no-key", app.getPackageName(), 1, true, (ok, msg) -> results.add(ok));
        AlertDialog dialog = null;
        // The result arrives later, so this polls up to 100 times, sleeping 50 ms and advancing
        // the main looper one second each round, and stops once a dialog exists, which is at most
        // about 5 s of real time.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Error!", Shadows.shadowOf(dialog).getMessage().toString());
        // The callback must run exactly once, with false; a second callback would make the list
        // comparison fail.
        assertEquals(List.of(false), results);
        // The licence file name comes from the package name with dots turned into underscores, so
        // "org.example.app" becomes "org_example_app.lic" in the files directory; a failed check
        // must not leave one behind.
        assertFalse(new File(app.getFilesDir(), app.getPackageName().replace(".", "_") + ".lic").exists());
    }

    @Test
    public void aLicenceFileSealedWithTheCallersKeyAnswersOnceForThisDeviceOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A 1024-bit key keeps generation quick; the public key is passed as base64 of its X.509
        // encoding.
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        File file = new File(app.getFilesDir(), app.getPackageName().replace(".", "_") + ".lic");
        for (String imei : new String[] {"860000000000001", "860000000000002"}) {
            Cipher cipher = Cipher.getInstance("RSA");
            // The payload is encrypted with the private key, so a checker holding only the public
            // key can decrypt it; the plaintext is "imei=" followed by a device id.
            cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
            // The file holds base64 text of the ciphertext and is overwritten on each pass.
            Files.write(file.toPath(), Base64.getEncoder().encode(cipher.doFinal(("imei=" + imei).getBytes())));
            List<Boolean> results = new ArrayList<>();
            License.verifyLicense(app, publicKey, app.getPackageName(), 1, false, (ok, msg) -> results.add(ok));
            // Only the pass whose imei matches the device id set in setUp should succeed; results
            // is read right after the call, so the callback must already have run.
            assertEquals(List.of(imei.endsWith("1")), results);
        }
    }

    @Test
    public void theAppStoreLicenceIsMissingSoTheCheckFails() {
        // No appstore licence exists for this app, so this variant is expected to return false.
        assertFalse(com.lenovo.leos.security.License.verifyLicense(app, "no-key"));
    }

    @Test
    public void bothChecksFindTheAppIdInTheirAppStoreProvider() {
        ContentValues row = new ContentValues();
        row.put("pkgname", "org.example.game");
        row.put("appid", "A100");
        // The two variants read different authorities, and the row is inserted into each with a
        // different appid, which proves each findId reads its own provider.
        app.getContentResolver().insert(Uri.parse("content://com.lenovo.provider.appstore.appinfo1/lcainfo"), row);
        row.put("appid", "B200");
        app.getContentResolver().insert(Uri.parse("content://com.lenovo.provider.appstore.appinfo/apps"), row);
        assertEquals("A100", License.findId(app, "org.example.game"));
        assertEquals("B200", com.lenovo.leos.security.License.findId(app, "org.example.game"));
        // An unknown package gives null.
        assertNull(License.findId(app, "org.example.other"));
    }
}
