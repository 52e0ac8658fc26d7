/*
 * Carries one storage object's bucket, key, target location and written flag as plain mutable
 * fields with no checks. The callback data is the one field stored in converted form: the setter
 * turns a map into an URL-encoded query string, and the getter hands that string back unchanged.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/** An object in the storage: its bucket, key and the location its bytes are written to. */
public class CosObject {
    private String bucketName;
    private String key;
    private String location;
    private boolean written;
    private String appServerCallbackData;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isWritten() {
        return written;
    }

    public void setWritten(boolean written) {
        this.written = written;
    }

    /** The data the storage hands on to the app's server when the object is written, as a query. */
    public String getAppServerCallbackData() {
        return appServerCallbackData;
    }

    public void setAppServerCallbackData(Map<String, String> data) {
        // A null map and an empty map both clear the data, so the getter then returns null rather
        // than an empty string.
        if (data == null || data.isEmpty()) {
            appServerCallbackData = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs follow the map's own iteration order; e.g. {a=1, b=x y} gives a=1&b=x+y.
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // String.valueOf turns a null value into the text null, so that pair becomes
                // key=null.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        appServerCallbackData = sb.toString();
    }
}
