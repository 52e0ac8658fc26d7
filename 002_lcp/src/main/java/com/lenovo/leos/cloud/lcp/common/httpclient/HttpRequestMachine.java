/*
 * Instances differ only in their intercepter; the HTTP client, connection pool, switched-off
 * thread set and in-flight map are static and shared by all of them. Every get, post and put goes
 * through execute, which asks the URIRoller for a fresh URL on each attempt, sends the request and
 * turns a non-2xx reply into a status exception. The text and bytes helpers then read a 2xx body.
 * turnOffRequest, called from another thread, aborts the target thread's request through the
 * running map and makes execute throw InterruptedIOException.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SDK's requests: a status other than 2xx becomes an HttpStatusXXXException, a failed
 * attempt is tried again (at most MAX_TRIES in all) and a thread's requests can be switched off,
 * which is how a task is cancelled.
 */
public class HttpRequestMachine {

    /** Sees every attempt: beforeRequest gets the reason of the retry (null at first). */
    public interface RequestIntercepter {
        /** Answers true to stop instead of sending. */
        boolean beforeRequest(HttpRequestBase request, Exception retryReasonException);

        /**
         * Called for every response received, whatever its status, before it is judged a success
         * or a failure.
         */
        void afterRequest(HttpRequestBase request, HttpResponse response);
    }

    /**
     * Counts all attempts, the first one included: a request is sent at most three times.
     */
    public static final int MAX_TRIES = 3;
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Automatic retries are off because execute does its own retrying, and content compression is
     * off so bodies arrive as sent; text() unzips gzip itself.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setConnectionManager(connectionManager())
            .disableContentCompression()
            .disableAutomaticRetries()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT)
                    .setSocketTimeout(TIMEOUT).build())
            .build();
    /**
     * A thread id stays here until turnOnRequest removes it, so that thread keeps refusing
     * requests until then.
     */
    private static final Set<Long> turnedOff = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one request per thread, the one being sent, so that another thread can abort
     * it.
     */
    private static final Map<Long, HttpRequestBase> running = new ConcurrentHashMap<>();

    private RequestIntercepter intercepter;

    /**
     * Plain sockets for http and the platform's TLS for https (httpclient's own TLS factory needs
     * classes that the platform's older copy of org.apache.http lacks).
     */
    private static PoolingHttpClientConnectionManager connectionManager() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new PlatformTlsSocketFactory()).build());
        // At most 20 open connections to one route and 50 in all.
        manager.setDefaultMaxPerRoute(20);
        manager.setMaxTotal(50);
        return manager;
    }

    /** TLS through the platform's default SSLSocketFactory, which checks the host name. */
    private static final class PlatformTlsSocketFactory extends PlainConnectionSocketFactory
            implements LayeredConnectionSocketFactory {
        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // Wraps the connected plain socket; autoClose set to true makes closing the TLS socket
            // close that socket too.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // Without this, the TLS handshake would not check that the certificate was issued for
            // this host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // Handshaking here makes TLS failures show up while connecting, before any request
            // bytes are written.
            ssl.startHandshake();
            return ssl;
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            // The pool calls this for https routes, so the plain connection is made first and then
            // wrapped in TLS.
            Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
            return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
        }
    }

    public void setRequestIntercepter(RequestIntercepter intercepter) {
        this.intercepter = intercepter;
    }

    /** Aborts the thread's request in flight and refuses its next ones until turned on. */
    public static void turnOffRequest(long threadId) {
        // Marking the thread before aborting lets execute treat the resulting IOException as a
        // switch-off and not as a network fault to retry.
        turnedOff.add(threadId);
        HttpRequestBase request = running.get(threadId);
        if (request != null) {
            request.abort();
        }
    }

    public static void turnOnRequest(long threadId) {
        // Must be called before the thread sends again, because nothing else clears its mark.
        turnedOff.remove(threadId);
    }

    public static void recycleHttpResponse(HttpResponse response) throws IOException {
        if (response != null) {
            // Reading the entity to its end returns the connection to the pool; callers of get and
            // post who don't read the body call this.
            EntityUtils.consume(response.getEntity());
        }
    }

    public HttpResponse get(URIRoller roller) throws IOException {
        return execute(new HttpGet(), roller);
    }

    public HttpResponse post(URIRoller roller, HttpEntity entity) throws IOException {
        HttpPost post = new HttpPost();
        post.setEntity(entity);
        return execute(post, roller);
    }

    public HttpResponse post(URIRoller roller, String body, String charset) throws IOException {
        return post(roller, new StringEntity(body, charset));
    }

    public String getForText(URIRoller roller) throws IOException {
        return text(get(roller));
    }

    public byte[] getForBytes(URIRoller roller) throws IOException {
        return bytes(get(roller));
    }

    public String postForText(URIRoller roller, byte[] body) throws IOException {
        // A null body sends the POST with no entity.
        return text(post(roller, body == null ? null : new ByteArrayEntity(body)));
    }

    public String postForText(URIRoller roller, String body) throws IOException {
        return text(post(roller, body, "UTF-8"));
    }

    public String postForText(URIRoller roller, HttpEntity entity) throws IOException {
        return text(post(roller, entity));
    }

    public byte[] postForBytes(URIRoller roller, byte[] body) throws IOException {
        return bytes(post(roller, body == null ? null : new ByteArrayEntity(body)));
    }

    public byte[] postForBytes(URIRoller roller, HttpEntity entity) throws IOException {
        return bytes(post(roller, entity));
    }

    public String putForText(URIRoller roller, HttpEntity entity) throws IOException {
        HttpPut put = new HttpPut();
        put.setEntity(entity);
        return text(execute(put, roller));
    }

    /** The body as sent, not unzipped: callers that asked for gzip unzip it themselves. */
    private static byte[] bytes(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }

    private static String text(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return "";
        }
        // Unzips when the response declares gzip content encoding, since the client itself does
        // not.
        InputStream in = AndroidHttpClient.getUngzippedContent(entity);
        return in == null ? "" : IOUtil.readText(in);
    }

    private HttpResponse execute(HttpRequestBase request, URIRoller roller) throws IOException {
        long threadId = Thread.currentThread().getId();
        // last holds the previous attempt's failure and is what gets thrown when no further
        // attempt is allowed.
        IOException last = null;
        for (int attempt = 0; attempt < MAX_TRIES; attempt++) {
            // Checked before every attempt, so a switch-off between attempts stops the loop.
            if (turnedOff.contains(threadId)) {
                throw new InterruptedIOException("requests of thread " + threadId + " are turned off");
            }
            if (attempt > 0) {
                if (!worthRetry(last)) {
                    throw last;
                }
                // The roller hears the reason before the URL is rebuilt, so after a 401 a
                // BizURIRoller asks for a renewed ticket.
                roller.retryAfter(last);
            }
            request.setURI(java.net.URI.create(roller.getURI()));
            // If an intercepter stops a retry, the previous failure is thrown; if it stops the
            // first attempt, the result is InterruptedIOException.
            if (intercepter != null && intercepter.beforeRequest(request, last)) {
                if (last != null) {
                    throw last;
                }
                throw new InterruptedIOException("request stopped before sending");
            }
            if (request instanceof HttpEntityEnclosingRequestBase) {
                HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
                // An entity that can be written only once, such as a stream, cannot be sent again,
                // so a retry ends with the earlier failure.
                if (attempt > 0 && entity != null && !entity.isRepeatable()) {
                    throw last;
                }
            }
            running.put(threadId, request);
            try {
                HttpResponse response = CLIENT.execute(request);
                int status = response.getStatusLine().getStatusCode();
                if (intercepter != null) {
                    intercepter.afterRequest(request, response);
                }
                if (status >= 200 && status < 300) {
                    // The 2xx response is returned unread; the caller owns its entity and must
                    // consume it.
                    return response;
                }
                // The error body is drained so the connection goes back to the pool before the
                // next attempt.
                EntityUtils.consumeQuietly(response.getEntity());
                // For example, 404 becomes HttpStatus40XException and ends the loop at the next
                // worthRetry check, while 503 becomes HttpStatus50XException and is tried again.
                last = HttpStatusXXXException.of(request.getMethod() + " " + request.getURI() + ": " + status, status);
            } catch (HttpStatusXXXException e) {
                last = e;
            } catch (IOException e) {
                // An aborted request fails with an IOException; the mark set by turnOffRequest
                // tells it apart from a network error.
                if (turnedOff.contains(threadId)) {
                    throw new InterruptedIOException("request of thread " + threadId + " was aborted");
                }
                last = e;
            } finally {
                // Removed after each attempt so that a later abort cannot reach a request that has
                // already finished.
                running.remove(threadId);
            }
            LogUtil.d("HttpRequestMachine", "attempt " + (attempt + 1) + " failed: " + last);
            // Reset so the same request object can carry the next attempt's URL.
            request.reset();
        }
        // Reached after three failures such as 503, 503, 503; a 503 followed by a 200 returns on
        // the second attempt instead.
        throw last;
    }

    /** A refused ticket may pass once renewed (see URIRoller.retryAfter); other 4xx and an unknown host will not change. */
    private static boolean worthRetry(IOException e) {
        // 5xx replies and other I/O errors such as timeouts are tried again, while a 403, for
        // example, is thrown at once.
        if (e instanceof HttpStatus401Exception) {
            return true;
        }
        return !(e instanceof HttpStatus40XException) && !(e instanceof UnknownHostException);
    }
}
