/*
 * Decides whether a JSON value counts as empty: null and the JSON null marker are checked first,
 * then the length of text, arrays and objects.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON helpers. */
public final class JSONUtil {
    private JSONUtil() {
    }

    /** True for null, JSON null, "" and an empty array or object. */
    public static boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() == 0;
        }
        // Any other type, such as a number or a boolean, is never empty, so 0 and false count as
        // present.
        return false;
    }
}
