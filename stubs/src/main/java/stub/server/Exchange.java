/*
 * Part of the loopback server stand-in (see LoopbackServer): one request and its answer, with the
 * query and form parameters decoded and a gzip body unzipped.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Exchange {
    private final HttpExchange http;
    private byte[] body;

    Exchange(HttpExchange http) {
        this.http = http;
    }

    /** The path without its leading '/'. */
    public String path() {
        return http.getRequestURI().getPath().substring(1);
    }

    public String method() {
        return http.getRequestMethod();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The query parameters, then the form parameters of a form-encoded body. */
    public Map<String, String> params() throws IOException {
        Map<String, String> params = parse(http.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        if (type == null || type.contains("x-www-form-urlencoded")) {
            params.putAll(parse(text()));
        }
        return params;
    }

    public String param(String name) throws IOException {
        return params().get(name);
    }

    /** The request body, unzipped when it was sent gzipped. */
    public synchronized byte[] body() throws IOException {
        if (body == null) {
            InputStream in = http.getRequestBody();
            if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            body = in.readAllBytes();
            // a PUT stores its bytes as they are (a .gz file stays gzipped)
            if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b && !"PUT".equals(method())) {
                body = new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            }
        }
        return body;
    }

    public String text() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    public void reply(int code, String text) throws IOException {
        reply(code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    public void reply(int code, byte[] data, String contentType) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    /** Answers gzipped, with Content-Encoding: gzip. */
    public void replyGzip(int code, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        http.getResponseHeaders().set("Content-Encoding", "gzip");
        reply(code, bytes.toByteArray(), "application/octet-stream");
    }

    public void setHeader(String name, String value) {
        http.getResponseHeaders().set(name, value);
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                map.put(key, value);
            }
        }
        return map;
    }
}
