/*
 * Stand-in for android.net.http.AndroidHttpClient, the legacy Android HTTP client that API 23
 * dropped from the SDK (it is not in android-all 35). Only the members the SDK calls, on Apache
 * httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        client = HttpClients.custom().setUserAgent(userAgent).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /** The entity's content, unzipped when its Content-Encoding says gzip. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        // Any case of "gzip" is unzipped here; Android's own client matches only lowercase "gzip".
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(in);
        }
        return in;
    }
}
