/*
 * Checks how HttpRequestMachine turns HTTP statuses into exceptions and when it retries, against a
 * local route that counts hits. The route answers the status in code until the hit count reaches
 * okAt. That lets each case check both the exception type and how many requests went out.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus50XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestMachineTest {
    /**
     * Counts requests reaching the route; failure resets it so each case counts on its own.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final HttpRequestMachine machine = new HttpRequestMachine();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp(RuntimeEnvironment.getApplication());
        // answers the status asked for, until "ok" requests have come in
        server.route("test/status", ex -> {
            int n = hits.incrementAndGet();
            String ok = ex.param("okAt");
            // With code=500 and okAt=2 the first hit answers 500 and the second answers 200 with
            // body hit 2. Without okAt every hit answers code.
            ex.reply(ok != null && n >= Integer.parseInt(ok) ? 200 : Integer.parseInt(ex.param("code")), "hit " + n);
        });
    }

    private IOException failure(String query) {
        hits.set(0);
        try {
            machine.getForText(new URIRoller.DefaultURIRoller(server.url() + "test/status?" + query));
            fail("no exception for " + query);
            // Never reached after fail; the method needs it to compile.
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    @Test
    public void statusesBecomeTheirExceptionsAndOnlyPassingFailuresAreRetried() throws Exception {
        assertTrue(failure("code=404") instanceof HttpStatus40XException);
        // 404 and 403 end after a single request.
        assertEquals(1, hits.get());
        assertTrue(failure("code=403") instanceof HttpStatus403Exception);
        assertEquals(1, hits.get());
        HttpStatusXXXException e = (HttpStatusXXXException) failure("code=503");
        assertTrue(e instanceof HttpStatus50XException);
        assertEquals(503, e.getStatusCode());
        // 503 is retried until MAX_TRIES requests were made, and the exception keeps the status.
        assertEquals(HttpRequestMachine.MAX_TRIES, hits.get());
        assertTrue(failure("code=401") instanceof HttpStatus401Exception);
        assertEquals(HttpRequestMachine.MAX_TRIES, hits.get());

        hits.set(0);
        // A 500 followed by a success returns the second reply's body.
        assertEquals("hit 2", machine.getForText(new URIRoller.DefaultURIRoller(server.url() + "test/status?code=500&okAt=2")));
    }

    @Test
    public void theIntercepterSeesEachRetryReasonAndCanStop() {
        final List<String> reasons = new ArrayList<>();
        machine.setRequestIntercepter(new HttpRequestMachine.RequestIntercepter() {
            public boolean beforeRequest(HttpRequestBase request, Exception reason) {
                reasons.add(reason == null ? "first" : String.valueOf(((HttpStatusXXXException) reason).getStatusCode()));
                // Answers false for the first request and true for the retry. The single hit shows
                // that a true answer ends the retrying.
                return reason != null;
            }

            public void afterRequest(HttpRequestBase request, HttpResponse response) {
            }
        });
        assertTrue(failure("code=500") instanceof HttpStatus50XException);
        // The first call gets a null reason and the retry gets the 500 exception.
        assertEquals("[first, 500]", reasons.toString());
        assertEquals(1, hits.get());
    }
}
