package com.lenovo.leos.cloud.lcp.common.httpclient;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * A service's URL: the server that the address lookup found, the path, and, for a user's request,
 * the user's ticket for the realm (lpsust) and the realm.
 */
public class BizURIRoller extends URIRoller {
    private final String server;
    private final String path;
    private final LenovoId lenovoId;
    private final String realm;
    private boolean renewTicket;

    public BizURIRoller(String server, String path) {
        this(server, path, null, null);
    }

    public BizURIRoller(String server, String path, LenovoId lenovoId, String realm) {
        this.server = server;
        this.path = path;
        this.lenovoId = lenovoId;
        this.realm = realm;
    }

    @Override
    public String getURI() throws IOException {
        // Checked on every attempt; HttpRequestMachine does not retry UnknownHostException, so a
        // missing server fails at once.
        if (server == null || server.isEmpty()) {
            throw new UnknownHostException("no server found for " + path);
        }
        String uri = join(server, path);
        if (lenovoId == null) {
            return uri;
        }
        // Asked on every attempt, so the attempt after a 401 carries a renewed ticket.
        String st = lenovoId.getSt(realm, renewTicket);
        return uri + (uri.contains("?") ? "&" : "?") + "lpsust=" + URLEncoder.encode(st == null ? "" : st, "UTF-8")
                + "&realm=" + URLEncoder.encode(realm == null ? "" : realm, "UTF-8");
    }

    /** A refused ticket is asked anew for the next attempt. */
    @Override
    public void retryAfter(Exception reason) {
        // Any other reason clears the flag, so only the attempt right after a 401 renews the
        // ticket.
        renewTicket = reason instanceof HttpStatus401Exception;
    }
}
