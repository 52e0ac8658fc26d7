/*
 * Collects photo sids and serialises them under the portrait key, with no device id. toString
 * builds a fresh object on each call and turns a JSONException into an IllegalStateException
 * instead of logging it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photos to fetch (v5/batch/photorevert.action): {"pt":[photo sid...]}.
 */
public class PhotoBatchRestoreRequest extends ContactProtocol {
    private JSONArray portraits = new JSONArray();

    public void addPortrait(String psid) {
        portraits.put(psid);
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
