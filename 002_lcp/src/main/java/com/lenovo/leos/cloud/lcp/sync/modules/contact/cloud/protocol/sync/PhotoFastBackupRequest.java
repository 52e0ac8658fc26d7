/*
 * Collects contact-sid/photo-sid pairs naming photos the server already holds that are to be given
 * to more contacts, and serialises them without a device id. getPortraitSize counts the pairs.
 * toString builds a fresh object on each call and rethrows a JSONException as an
 * IllegalStateException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos the server already holds, given to more contacts (v5/fast/photoback.action):
 * {"pt":[{"csid": contact sid, "psid": photo sid}]}.
 */
public class PhotoFastBackupRequest extends ContactProtocol {
    private JSONArray portraits = new JSONArray();

    public void addPortrait(String csid, String psid) {
        try {
            portraits.put(new JSONObject().put(KEY_C_SID, csid).put(KEY_P_SID, psid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPortraitSize() {
        return portraits.length();
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put(KEY_PORTRAIT, portraits).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
