package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.io.IOException;

/** Gives the address of a request; asked again before every attempt. */
public abstract class URIRoller {

    /** The full URL to request. */
    public abstract String getURI() throws IOException;

    /** Told why the request is tried again, before the URI is asked for the next attempt. */
    public void retryAfter(Exception reason) {
    }

    @Override
    public String toString() {
        try {
            // With BizURIRoller this also asks for a ticket, so even logging a roller has that
            // cost.
            return getURI();
        } catch (IOException e) {
            return getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /** Joins a base and a path with exactly one '/' between them. */
    static String join(String base, String path) {
        // A null or empty path gives the base unchanged.
        if (path == null || path.isEmpty()) {
            return base;
        }
        if (path.startsWith("?")) {
            return base + (base.contains("?") ? "&" + path.substring(1) : path);
        }
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = path.startsWith("/");
        if (slashEnd && slashStart) {
            return base + path.substring(1);
        }
        return slashEnd || slashStart ? base + path : base + "/" + path;
    }

    /** A fixed URL. */
    public static class DefaultURIRoller extends URIRoller {
        private final String uri;

        public DefaultURIRoller(String uri) {
            this.uri = uri;
        }

        @Override
        public String getURI() {
            return uri;
        }
    }
}
