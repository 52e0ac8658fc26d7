/*
 * Turns service ids into server base URLs: each named getter passes its own id to getServer, which
 * asks PsServerInfo for the URL and normalises it. Callers get null when the lookup has nothing,
 * so each caller must handle a missing server.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;

import com.lenovo.leos.push.PsServerInfo;

/**
 * Finds each cloud server through the address lookup (one service id per server); no address is
 * written into the code.
 */
public final class LDSUtil {
    /**
     * Ids handed to the lookup; SID_COS and SID_IOCOS have no getter here and are passed to
     * getServer directly, as PilotUtils does.
     */
    public static final String SID_APP_CONFIG = "lcp.appconfig";
    public static final String SID_APP = "lcp.app";
    public static final String SID_CALENDAR = "lcp.calendar";
    public static final String SID_CALLLOG = "lcp.calllog";
    public static final String SID_CONTACT = "lcp.contact";
    public static final String SID_MMS = "lcp.mms";
    public static final String SID_SMS = "lcp.sms";
    public static final String SID_COS = "lcp.cos";
    public static final String SID_IOCOS = "lcp.iocos";

    private LDSUtil() {
    }

    public static String getAppConfigServer(Context context) {
        return getServer(context, SID_APP_CONFIG);
    }

    public static String getAppServer(Context context) {
        return getServer(context, SID_APP);
    }

    public static String getCalendarsServer(Context context) {
        return getServer(context, SID_CALENDAR);
    }

    public static String getCalllogServer(Context context) {
        return getServer(context, SID_CALLLOG);
    }

    public static String getContactServer(Context context) {
        return getServer(context, SID_CONTACT);
    }

    public static String getMmsServer(Context context) {
        return getServer(context, SID_MMS);
    }

    public static String getSmsServer(Context context) {
        return getServer(context, SID_SMS);
    }

    /** The server's base URL (ending in '/'), or null when the lookup found none. */
    public static String getServer(Context context, String sid) {
        String url = PsServerInfo.queryServerUrl(context, sid);
        // A blank answer is treated the same as none, so whitespace never becomes a URL.
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        // The trailing slash lets callers append a path directly: " host/api " becomes
        // "host/api/", while "host/api/" is left unchanged.
        return url.endsWith("/") ? url : url + "/";
    }
}
