/*
 * Keeps meta info as key-value pairs in insertion order; setting a key again replaces its value
 * but keeps its first position, and get answers null for an unknown key.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** Meta info kept as plain pairs. */
public class SimpleMetaInfo implements MetaInfo {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    @Override
    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
