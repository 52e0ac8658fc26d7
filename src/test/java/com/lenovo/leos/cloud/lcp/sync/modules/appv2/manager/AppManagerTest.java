/*
 * Robolectric tests for the app backup manager and its helpers. They run against host and device
 * stubs, with a registered, logged-in account and two apps installed: com.example.one at version 3
 * and com.example.two at version 5. They cover sorting local apps by the server's backup check,
 * listing downloaded apks, reading app data sizes from the root shell, and comparing signer public
 * keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.BackupCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.BackupStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.Status;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.query.AppCloudQueryAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppInfoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Device;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppManager manager;

    @Before
    public void setUp() throws Exception {
        // Host and Device are set up before the account is registered and logged in, so the cloud
        // queries in each test run as that user against the stub server.
        Host.setUp(app);
        Device.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "app@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "app@example.com", "pw1");
        Device.install(app, Device.apk("com.example.one", 3, "One"));
        Device.install(app, Device.apk("com.example.two", 5, "Two"));
        manager = new AppManagerImpl(app);
    }

    @Test
    public void theBackupCheckSortsLocalAppsByWhatTheServerHolds() throws Exception {
        // With nothing backed up yet, both installed apps fall under NOT_EXISTS. No BACKUPED key
        // is present at all, rather than one with an empty list.
        Map<AppStatus, List<AppInfo>> sorted = manager.queryCheksumAppList(false);
        assertEquals(2, sorted.get(AppStatus.NOT_EXISTS).size());
        assertFalse(sorted.containsKey(AppStatus.BACKUPED));

        // The raw backupCheck answers result 0 and a NOT_EXISTS status for each of the two apps,
        // matching the sorted map above.
        BackupCheckResult check = AppCloudQueryAPI.getInstance(app).backupCheck();
        assertEquals(0, check.getResult());
        assertEquals(2, check.getAppstatus().size());
        for (BackupStatus status : check.getAppstatus()) {
            assertEquals(Status.NOT_EXISTS, status.getStatus());
        }
    }

    @Test
    public void downloadedApksPastAnEmptyOneAreOfferedAndStayFoundInAHashSet() throws Exception {
        File dir = LocalAppUtils.getPhoneAppDataDirectory();
        dir.mkdirs();
        File apk = Device.apk("com.example.three", 1, "Three");
        Files.copy(apk.toPath(), new File(dir, "a.apk").toPath());
        Files.copy(apk.toPath(), new File(dir, "b.apk").toPath());
        // listFiles gives no fixed order, so the test empties whichever apk is listed first rather
        // than naming a.apk. Of the two copies, the loader must then offer only the non-empty one.
        new FileOutputStream(dir.listFiles()[0]).close(); // the apk listed first is left empty
        List<AppInfo> offered = AppInfoLoader.getInstallAppList(app, false);
        assertEquals(1, offered.size());
        // The item is selected after it has been put in the HashSet. contains still finding it
        // shows that selection changes neither AppInfo's hash nor its equality.
        Set<AppInfo> chosen = new HashSet<>(offered);
        offered.get(0).setSelected(true);
        assertTrue(chosen.contains(offered.get(0)));
    }

    @Test
    public void localAppsCarryTheirDataSizeFromTheRootShell() throws Exception {
        // Writes 5000 bytes into com.example.one's data directory. The size read with
        // queryLocalAppList(true) must then exceed com.example.two's by at least that much.
        Files.write(new File(Device.dataDir("com.example.one"), "db").toPath(), new byte[5000]);
        Map<String, Long> sizes = new HashMap<>();
        for (AppInfo info : manager.queryLocalAppList(true)) {
            sizes.put(info.getPackageName(), info.getAppDataSize());
        }
        assertTrue(sizes.get("com.example.one") - sizes.get("com.example.two") >= 5000);
    }

    @Test
    public void theSignatureCheckPassesTheSameSignerOrAnUnknownLocalOne() throws Exception {
        // The key returned is the decimal text of the signer's RSA modulus, compared against the
        // modulus read from the stub signer's X.509 certificate.
        String key = SignatureUtil.getAPKPublicKey(app, "com.example.one");
        RSAPublicKey signer = (RSAPublicKey) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Device.signer().toByteArray())).getPublicKey();
        assertEquals(signer.getModulus().toString(), key);
        // Equal keys pass, and an empty first key passes against any second one. An empty or
        // differing second key fails, for example key against key + "1".
        assertTrue(SignatureUtil.checkSignature(key, key));
        assertTrue(SignatureUtil.checkSignature("", "12"));
        assertFalse(SignatureUtil.checkSignature(key, ""));
        assertFalse(SignatureUtil.checkSignature(key, key + "1"));
    }
}
