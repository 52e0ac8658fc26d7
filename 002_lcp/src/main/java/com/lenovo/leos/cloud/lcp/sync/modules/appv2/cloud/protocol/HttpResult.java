package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of parsed responses: the common result field, and lenient field readers that
 * give the default for a missing or null key.
 */
public class HttpResult {

    /**
     * -1 until parse, and also when the answer has no result.
     */
    private int result = -1;

    public HttpResult parse(JSONObject json) throws JSONException {
        result = getInt(json, AppProtocol.KEY_RESULT, -1);
        return this;
    }

    public int getResult() {
        return result;
    }

    public static String getString(JSONObject json, String key, String def) {
        // isNull is true for a missing key and for JSON null, so both give def; optString alone
        // gives "null" for JSON null.
        return json.isNull(key) ? def : json.optString(key, def);
    }

    public static long getLong(JSONObject json, String key, long def) {
        return json.isNull(key) ? def : json.optLong(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        // A value that cannot be read as an int also gives def, through optInt.
        return json.isNull(key) ? def : json.optInt(key, def);
    }
}
