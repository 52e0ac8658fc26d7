package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the asked photos lie: {"result", "nfs":[{"sid","path","adler"}], "pilot":[{"sid","key",
 * "adler"}]}: a path on the contact server, or an object key in the object storage. A body that
 * doesn't parse gives empty lists.
 */
public class PhotoBatchRestoreResponse extends ContactProtocol {
    public static final String KEY_NFS = "nfs";
    public static final String KEY_PILOT = "pilot";

    public PhotoBatchRestoreResponse(String body) {
        try {
            // A body that fails to parse is only logged; the constructor does not throw.
            root = new JSONObject(body);
        } catch (JSONException e) {
            LogUtil.w(e);
        }
    }

    public JSONArray getNfsArray() {
        JSONArray a = root.optJSONArray(KEY_NFS);
        // A missing array gives a fresh empty one that is not stored, so entries put into it are
        // lost.
        return a == null ? new JSONArray() : a;
    }

    public JSONArray getPilotArray() {
        JSONArray a = root.optJSONArray(KEY_PILOT);
        return a == null ? new JSONArray() : a;
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
