/*
 * Stand-in for the analytics agent's parameter map (outside code that can't be had): the numbered
 * key/value pairs sent with an event.
 */
package com.lenovo.lps.reaper.sdk.api;

import java.util.TreeMap;

public class ParamMap {
    private final TreeMap<Integer, String[]> params = new TreeMap<>();

    public void put(int index, String key, String value) {
        params.put(index, new String[] {key, value});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<Integer, String[]> e : params.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()[0]).append('=').append(e.getValue()[1]).append(' ');
        }
        return sb.toString().trim();
    }
}
