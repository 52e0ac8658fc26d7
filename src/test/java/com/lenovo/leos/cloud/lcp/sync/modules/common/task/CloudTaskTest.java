/*
 * Checks behaviour shared by every cloud task: how failures map to result codes, what a progress
 * listener hears, and the gzip traffic counters. Probe is a CloudTask whose startTask runs a
 * lambda supplied by the test. Real tasks, a setting restore and a server reachability check,
 * cover the login, cancel, unknown-host and unreachable-server cases. heard keeps listener events
 * in order across every task run in a test, so assertions can read its first and last entries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingRestoreTask;
import com.lenovo.leos.push.PsPushUserData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries look like "start", "current/total" and "finish:<result>".
     */
    private final List<String> heard = new ArrayList<>();
    private final ProgressListener listener = new ProgressListener() {
        public void onStart(Bundle params) {
            heard.add("start");
        }

        public void onProgress(long current, long total, Bundle params) {
            heard.add(current + "/" + total);
        }

        public void onSubProgress(long current, long total, Bundle params) {
        }

        public void onFinish(Bundle params) {
            heard.add("finish:" + params.getInt("result"));
        }
    };
    private LoopbackServer server;

    interface Body {
        /**
         * Lets a test body throw any exception; Probe sorts them out.
         */
        void run(Probe task) throws Exception;
    }

    /** A task whose work is given by the test. */
    static class Probe extends CloudTask {
        final Body body;
        /**
         * Set by the test body so that the test can read the reply after start() returns.
         */
        String answer;

        Probe(Body body) {
            super(RuntimeEnvironment.getApplication());
            this.body = body;
        }

        @Override
        protected void startTask() throws BusinessException, IOException {
            try {
                body.run(this);
            } catch (BusinessException | IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void reaperRecord(String task, String source, String phone, int number, long size, String reqId, int result) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(app);
    }

    /**
     * Runs a setting restore whose resolver answers every question with a bean of data id 1. With
     * cancel set, the resolver cancels the task from inside its run. The shared listener is
     * attached, so every run adds to heard.
     */
    private int restore(boolean cancel) {
        ProfilesBackupInfo bean = new ProfilesBackupInfo();
        bean.setDataId(1);
        SettingRestoreTask task = new SettingRestoreTask(app);
        task.setProblemResolver((name, context) -> {
            if (cancel) {
                task.cancel();
            }
            return bean;
        });
        task.setProgressListener(listener);
        task.start();
        return task.getResult();
    }

    @Test
    public void refusedTicketUnknownHostAndCancelGiveTheirResults() {
        // With no login the restore gives 4, and a cancel gives 1.
        assertEquals(4, restore(false));
        assertEquals(1, restore(true));
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // Points the app config url at an unresolvable host, with a 86400-second ttl and a fetch
        // time of now in seconds, so the restore ends with 6.
        PsPushUserData.setValue(app, PsPushUserData.SID_URL, "lcp.appconfigurl", "http://no-such-host.invalid/");
        PsPushUserData.setValue(app, PsPushUserData.SID_URL, "lcp.appconfigttl", "86400");
        PsPushUserData.setValue(app, PsPushUserData.SID_URL, "lcp.appconfigtime", now);
        assertEquals(6, restore(false));
        assertEquals("start", heard.get(0));
        assertEquals("finish:6", heard.get(heard.size() - 1));
    }

    @Test
    public void serverErrorsMapToTheirResultsAndListenersHearProgress() {
        // ServerRuntimeException code 6 becomes result 403 and code 1 becomes 500.
        // notifyProgress(50) is heard as 50/100 between start and finish.
        Probe forbidden = new Probe(t -> {
            t.notifyProgress(50);
            throw new ServerRuntimeException(new IOException("forbidden"), 6);
        });
        forbidden.setProgressListener(listener);
        forbidden.start();
        assertEquals(403, forbidden.getResult());
        assertEquals("[start, 50/100, finish:403]", heard.toString());
        Probe failed = new Probe(t -> {
            throw new ServerRuntimeException(new IOException("down"), 1);
        });
        failed.start();
        assertEquals(500, failed.getResult());
    }

    @Test
    public void postForTextGzipsTheRequestAndUnzipsTheAnswer() throws Exception {
        // The route echoes the request body back gzipped, and postForText is asked to gzip the
        // request.
        server.route("test/echo", ex -> ex.replyGzip(200, "echo:" + ex.text()));
        byte[] sent = "gzip me, gzip me, gzip me".getBytes("UTF-8");
        Probe probe = new Probe(t -> t.answer = t.postForText(new URIRoller.DefaultURIRoller(server.url() + "test/echo"), sent, true));
        probe.start();
        assertEquals(0, probe.getResult());
        assertEquals("echo:gzip me, gzip me, gzip me", probe.answer);
        Bundle params = probe.getParams();
        // gzip_flow counts uncompressed bytes both ways: the request bytes plus the reply length,
        // which equals its byte count for this ASCII text. real_flow counts compressed bytes, so
        // subtracting the gzipped request leaves exactly the gzipped reply.
        assertEquals(sent.length + probe.answer.length(), params.getLong("gzip_flow"));
        long replyOnWire = params.getLong("real_flow") - GzipUtil.gzip(sent).length;
        assertEquals(GzipUtil.gzip(probe.answer.getBytes("UTF-8")).length, replyOnWire);
    }

    @Test
    public void smoothProgressReachesTheRealProgress() {
        List<Integer> shown = new ArrayList<>();
        // Records every value shown. After setRealProgress(60) and waitingForFinish, the last
        // value is 60 and more than one value came before it, so the display steps up instead of
        // jumping.
        SmoothProgress progress = new SmoothProgress((current, total) -> shown.add(current));
        progress.start();
        progress.setRealProgress(60);
        progress.waitingForFinish();
        progress.stop();
        assertEquals(Integer.valueOf(60), shown.get(shown.size() - 1));
        assertTrue(shown.size() > 1);
    }

    @Test
    public void theServerIsReachableUntilItStops() {
        // Reachable while the server runs and not after stop().
        assertTrue(NetWorkUtil.isServerReachable(app));
        server.stop();
        assertFalse(NetWorkUtil.isServerReachable(app));
    }
}
