/*
 * One eagerly built instance forwards each event's category, action, label, value and parameters
 * to the analytics tracker's singleton.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import com.lenovo.lps.reaper.sdk.api.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

/** Sends the SDK's usage events to the analytics agent. */
public final class TrackServiceImpl {
    private static final TrackServiceImpl INSTANCE = new TrackServiceImpl();

    private TrackServiceImpl() {
    }

    public static TrackServiceImpl getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, int value, ParamMap params) {
        try {
            // Only RuntimeExceptions are caught; they are logged as warnings and the call returns
            // normally.
            AnalyticsTracker.getInstance().trackEvent(category, action, label, value, params);
        } catch (RuntimeException e) {
            // tracking never stops a task
            com.lenovo.leos.cloud.lcp.common.util.LogUtil.w(e);
        }
    }
}
