/*
 * Parses the photo checksum answer once, in the constructor, into lists and arrays that callers
 * read through getters. A missing "pt" section, or a missing list inside it, becomes empty, so no
 * getter returns null. Only a body that isn't JSON, or an s_diff entry that isn't an object, makes
 * the constructor throw. isPhotoChanged adds up the sizes of every list except s_del.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo checksum answer: {"result", "pt":{"c_diff":[contact sids], "c_add":[cids],
 * "exist":[{"csid","psid"}], "cexist":[{"cid","psid"}], "s_add":[{"psid","csid"}],
 * "s_diff":[{"psid","csid"}], "s_del":[contact sids]}}. exist and cexist name device photos the
 * server already holds as photo psid; the lists are mutable and never null.
 */
public class PhotoChecksumResponse extends ContactProtocol {
    /**
     * Entries are read with optString, so a numeric sid becomes its decimal text, for example 42
     * becomes "42".
     */
    private List<String> portraitCDiff, portraitCAdd, portraitSDel, portraitSDiffList;
    private JSONArray exist, cExist, sAdd, sDiff;

    public PhotoChecksumResponse(String body) throws JSONException {
        root = new JSONObject(body);
        JSONObject pt = root.optJSONObject(KEY_PORTRAIT);
        if (pt == null) {
            pt = new JSONObject();
        }
        portraitCDiff = strings(pt.optJSONArray(KEY_C_DIFF));
        portraitCAdd = strings(pt.optJSONArray(KEY_C_ADD));
        portraitSDel = strings(pt.optJSONArray(KEY_S_DEL));
        exist = array(pt, KEY_EXIST);
        cExist = array(pt, KEY_C_EXIST);
        sAdd = array(pt, KEY_S_ADD);
        sDiff = array(pt, KEY_S_DIFF);
        // s_diff is kept twice: as the raw objects and as a list of their photo sids alone. An
        // entry without psid adds "", and a non-object entry makes getJSONObject throw, which
        // fails the constructor.
        portraitSDiffList = new ArrayList<String>();
        for (int i = 0; i < sDiff.length(); i++) {
            portraitSDiffList.add(sDiff.getJSONObject(i).optString(KEY_P_SID));
        }
    }

    private static JSONArray array(JSONObject pt, String key) {
        JSONArray a = pt.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }

    /** True when any photo has to go up or come down. */
    public boolean isPhotoChanged() {
        // For example, one c_diff sid and two s_add entries give 3 > 0, so the result is true.
        // With every list empty the result is false, and a non-empty s_del alone still gives
        // false.
        return portraitCDiff.size() + portraitCAdd.size() + exist.length() + cExist.length() + sAdd.length()
                + sDiff.length() > 0;
    }

    public List<String> getPortraitCDiff() { return portraitCDiff; }
    public List<String> getPortraitCAdd() { return portraitCAdd; }
    public JSONArray getPortraitExist() { return exist; }
    public JSONArray getPortraitCExist() { return cExist; }
    public JSONArray getPortraitSAdd() { return sAdd; }
    public JSONArray getPortraitSDiff() { return sDiff; }
    public List<String> getPortraitSDiffList() { return portraitSDiffList; }
    public List<String> getPortraitSDel() { return portraitSDel; }

    @Override
    public String toString() {
        return root.toString();
    }
}
