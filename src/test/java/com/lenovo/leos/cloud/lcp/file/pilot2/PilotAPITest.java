/*
 * Checks that objects uploaded through PilotAPI for "appdata" download as exactly the bytes put
 * in. The test starts the stub hosts, signs an account in, loads the pilot parameters and calls
 * ensureLogin with the service's ST. It then uploads one large object and two small ones in a
 * batch. A batch download asks for all three keys in a different order, and a callback collects
 * each key's content into a map that is compared with the originals.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.push.PsUserServerToolkitL;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class PilotAPITest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call writes the data to a new temp file and wraps that file in a FileInputPipe.
     */
    private static FileInputPipe pipe(byte[] data) throws Exception {
        File f = File.createTempFile("pilot", ".bin");
        Files.write(f.toPath(), data);
        return new FileInputPipe(f);
    }

    @Test
    public void uploadedObjectsDownloadAsTheBytesPutIn() throws Exception {
        Host.setUp(app);
        PsUserServerToolkitL.registerAccount(app, "obj@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "obj@example.com", "pw1");
        // The pilot parameters are loaded before the PilotAPI instance is taken and before
        // ensureLogin is called.
        PilotUtils.loadPilotParameter(app);
        PilotAPI pilot = PilotAPI.getInstance("appdata");
        pilot.ensureLogin("sync.service.example", LcpConfigHub.init(app).getLenovoId().getSt("sync.service.example"));

        // The size is 6 × 1024 × 1024 + 5 = 6,291,461 bytes, five bytes past 6 MiB. Seed 1 makes
        // the content the same on every run.
        byte[] big = new byte[6 * 1024 * 1024 + 5];
        new Random(1).nextBytes(big);
        CosObject one = pilot.upload(pipe(big), null);
        assertTrue(one.isWritten());
        // The returned list follows the input order: index 0 holds {1, 2} and index 1 holds {3},
        // as the asserts below rely on.
        List<CosObject> two = pilot.batchUpload(Arrays.<InputPipe>asList(pipe(new byte[] {1, 2}), pipe(new byte[] {3})));
        assertTrue(two.get(0).isWritten() && two.get(1).isWritten());

        final Map<String, byte[]> got = new HashMap<>();
        // The keys are requested in an order different from the upload order. Because the results
        // are collected by key, the order in which they arrive does not matter.
        pilot.batchDownload(Arrays.asList(two.get(1).getKey(), one.getKey(), two.get(0).getKey()), new ProgressListener() {
            public void onStart(Bundle params) {
            }

            public void onProgress(long current, long total, Bundle params) {
            }

            public void onSubProgress(long current, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
            }
        }, (key, content) -> got.put(key, content));
        assertArrayEquals(big, got.get(one.getKey()));
        assertArrayEquals(new byte[] {1, 2}, got.get(two.get(0).getKey()));
        assertArrayEquals(new byte[] {3}, got.get(two.get(1).getKey()));
        // Exactly three distinct keys must arrive, and none beyond those requested.
        assertEquals(3, got.size());
    }
}
