/*
 * Wraps a parsed sync reply and reads its result code, version and error text. Result and version
 * come back as -1 when their key is missing, so {"error":"x"} gives getResult -1 and getError "x".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSyncResponse extends ContactProtocol {
    /**
     * Hides ContactProtocol.root; every reader in this class uses this parsed object.
     */
    protected JSONObject root = null;

    public CommonSyncResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }

    @Override
    public int getResult() {
        if(root == null || !root.has(KEY_RESULT)) {
            return -1;
        }
        return root.optInt(KEY_RESULT);
    }

    public long getVersion() {
        if(root == null || !root.has(KEY_VERSION)) {
            return -1;
        }
        return root.optInt(KEY_VERSION);
    }

    public String getError() {
        return root == null? null: root.optString(KEY_ERROR);
    }

    public void traverseContact(Visitor visitor) {

    }
}
