/*
 * Parses the checksum answer once, in the constructor, into typed lists for the contact, group and
 * photo sections, each read through a getter. A missing section or list becomes empty. An entry
 * that isn't a number makes getInt or getLong throw JSONException, and that fails the whole parse.
 * sync_type is read from the root on demand, and setSyncType writes into the root, so toString
 * shows the changed value.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's checksum answer: {"result", "sync_type", "ct":{"c_add":[cids], "c_del", "c_diff",
 * "s_add", "s_del", "s_diff":[sids]}, "cg":{"c_diff", "s_add", "s_diff":[contact sids]},
 * "pt":{"c_diff", "c_add", "s_add", "s_diff":[sids]}}. c_* are changes made on the device, s_* on
 * the server; sync_type 1 asks for a full first backup. The lists are mutable and never null.
 */
public class SyncChecksumResponse extends ContactProtocol {
    public static final String KEY_SYNC_TYPE = "sync_type";

    private List<Integer> contactCAdd;
    private List<Long> contactCDel, contactCDiff, contactSAdd, contactSDel, contactSDiff;
    private List<Long> groupCDiff, groupSAdd, groupSDiff;
    private List<Long> portraitCDiff, portraitCAdd, portraitSAdd, portraitSDiff;

    public SyncChecksumResponse(String body) throws JSONException {
        root = new JSONObject(body);
        JSONObject ct = section(KEY_CONTACT);
        // c_add carries raw contact ids, read as ints, while every other list is built by longs
        // from sids.
        contactCAdd = new ArrayList<Integer>();
        JSONArray cAdd = ct.optJSONArray(KEY_C_ADD);
        for (int i = 0; cAdd != null && i < cAdd.length(); i++) {
            contactCAdd.add(cAdd.getInt(i));
        }
        contactCDel = longs(ct, KEY_C_DEL);
        contactCDiff = longs(ct, KEY_C_DIFF);
        contactSAdd = longs(ct, KEY_S_ADD);
        contactSDel = longs(ct, KEY_S_DEL);
        contactSDiff = longs(ct, KEY_S_DIFF);
        JSONObject cg = section(KEY_GROUP);
        groupCDiff = longs(cg, KEY_C_DIFF);
        groupSAdd = longs(cg, KEY_S_ADD);
        groupSDiff = longs(cg, KEY_S_DIFF);
        JSONObject pt = section(KEY_PORTRAIT);
        portraitCDiff = longs(pt, KEY_C_DIFF);
        portraitCAdd = longs(pt, KEY_C_ADD);
        portraitSAdd = longs(pt, KEY_S_ADD);
        portraitSDiff = longs(pt, KEY_S_DIFF);
    }

    /**
     * Returns an empty object for a section that is missing or not an object, so longs runs on it
     * unchanged. For example, a body without "cg" gives three empty group lists.
     */
    private JSONObject section(String key) {
        JSONObject s = root.optJSONObject(key);
        return s == null ? new JSONObject() : s;
    }

    /**
     * getLong also takes numeric strings, so ["12", 34] yields [12, 34]. A non-numeric entry
     * throws and aborts the constructor.
     */
    private static List<Long> longs(JSONObject section, String key) throws JSONException {
        List<Long> list = new ArrayList<Long>();
        JSONArray a = section.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.getLong(i));
        }
        return list;
    }

    public int getSyncType() {
        // Gives 0 when the key is absent or not a number; a value of 1 asks for a full first
        // backup.
        return root.optInt(KEY_SYNC_TYPE);
    }

    public void setSyncType(int syncType) {
        try {
            root.put(KEY_SYNC_TYPE, syncType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Integer> getContactCAdd() { return contactCAdd; }
    public List<Long> getContactCDel() { return contactCDel; }
    public List<Long> getContactCDiff() { return contactCDiff; }
    public List<Long> getContactSAdd() { return contactSAdd; }
    public List<Long> getContactSDel() { return contactSDel; }
    public List<Long> getContactSDiff() { return contactSDiff; }
    public List<Long> getGroupCDiff() { return groupCDiff; }
    public List<Long> getGroupSAdd() { return groupSAdd; }
    public List<Long> getGroupSDiff() { return groupSDiff; }
    public List<Long> getPortraitCDiff() { return portraitCDiff; }
    public List<Long> getPortraitCAdd() { return portraitCAdd; }
    public List<Long> getPortraitSAdd() { return portraitSAdd; }
    public List<Long> getPortraitSDiff() { return portraitSDiff; }

    @Override
    public String toString() {
        return root.toString();
    }
}
