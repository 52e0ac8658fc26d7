/*
 * Keeps one user's storage session for a realm. getSessionId returns the cached id and calls login
 * only on first use or when a refresh is asked. login posts the ticket and realm as a URL-encoded
 * query to the storage's session path and reads session_id from the JSON reply. Every failure
 * reaches the caller as an AuthenticationException: a missing ticket, an I/O error, bad JSON or an
 * empty id.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage session of a user: the storage trades the user's ticket (lpsust) of a realm for a
 * session id, which every request then carries.
 */
public class Connector {
    private final Config config;
    private final String realmId;
    private final String lpsust;
    /**
     * Cached after a successful login and replaced on refresh; nothing here sets it back to null.
     */
    private String sessionId;

    public Connector(Config config, String realmId, String lpsust) {
        this.config = config;
        this.realmId = realmId;
        this.lpsust = lpsust;
    }

    public String getSessionId() throws AuthenticationException {
        return getSessionId(false);
    }

    /** The session id, asked anew when refresh is true or none is held. */
    public synchronized String getSessionId(boolean refresh) throws AuthenticationException {
        // A failed login throws before the assignment, so the id held before stays in place.
        if (sessionId == null || refresh) {
            sessionId = login();
        }
        return sessionId;
    }

    private String login() throws AuthenticationException {
        // Checked before any network call, so a missing or empty ticket never reaches the storage.
        if (lpsust == null || lpsust.length() == 0) {
            throw new AuthenticationException("no ticket for " + realmId);
        }
        try {
            // A null realm is sent as an empty realm parameter rather than as the text null.
            String query = "/v2/session?lpsust=" + URLEncoder.encode(lpsust, "UTF-8") + "&realm="
                    + URLEncoder.encode(realmId == null ? "" : realmId, "UTF-8");
            // No request body: ticket and realm travel only in the query.
            String text = new HttpRequestMachine().postForText(new CombineURIRoller(config.getCosURIRoller(), query),
                    (byte[]) null);
            // optString gives an empty string for a missing key, and the next check turns that
            // into an error.
            String id = new JSONObject(text).optString("session_id");
            if (id.length() == 0) {
                throw new AuthenticationException("no session given: " + text);
            }
            return id;
        } catch (IOException e) {
            throw new AuthenticationException(e);
        } catch (JSONException e) {
            throw new AuthenticationException(e);
        }
    }
}
