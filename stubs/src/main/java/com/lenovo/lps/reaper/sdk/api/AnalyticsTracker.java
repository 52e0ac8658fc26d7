/*
 * Stand-in for the analytics agent (outside code that can't be had): records each event it is
 * given, in memory, instead of sending it.
 */
package com.lenovo.lps.reaper.sdk.api;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private final List<String> events = new ArrayList<>();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void trackEvent(String category, String action, String label, int value, ParamMap params) {
        events.add(category + "/" + action + " label=" + label + " value=" + value + " " + params);
    }
}
