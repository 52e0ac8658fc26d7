package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo checksum request (v5/photo/checksum.action): the sync request's fields plus
 * "pt":[{"sid","adler"}] for contacts the server knows and "cpt":[{"cid","adler"}] for those it
 * doesn't yet.
 */
public class PhotoChecksumRequest extends SyncChecksumRequest {

    public void checkInitPortraitReq() {
        // This creates an empty "pt" array, so the section is sent even when no photo is added.
        array(KEY_PORTRAIT);
    }

    public void addPortrait(String sid, String adler) {
        try {
            // The sid is sent here as text, while SyncChecksumRequest.addContact sends it as a
            // number.
            array(KEY_PORTRAIT).put(new JSONObject().put(KEY_SID, sid).put(KEY_ADLER, adler));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addClientPortrait(int cid, String adler) {
        try {
            // A contact the server does not know has no sid yet, so it is named by its device cid.
            array(KEY_CLIENT_PORTRAIT).put(new JSONObject().put(KEY_CID, cid).put(KEY_ADLER, adler));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
