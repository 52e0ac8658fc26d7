/*
 * Builds the two-way sync checksum body in one JSONObject. Each array section is created lazily
 * through array(key), which returns the existing array or puts a new empty one. Calling a
 * checkInit method makes a section appear with no entries, so the body carries an empty list
 * instead of no key. Deleted sids are held twice: in the c_del array that is sent and in an
 * insertion-ordered set the caller can read back. PhotoChecksumRequest uses array to add its photo
 * sections.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two-way sync's checksum request (v5/checksum.action): {"version": the server version of the
 * last sync, "ct":[{"cid","sid","crc","adler"}], "c_del":[sids deleted on the device],
 * "ct_cg":[{"sid","cg":[group titles]}]}. A section is sent only once it was initialised or filled.
 */
public class SyncChecksumRequest extends ContactProtocol {
    protected JSONObject requestBody = new JSONObject();
    /**
     * A sid passed twice is stored once in this set but is put twice into the c_del array.
     */
    private Set<Long> contactLocalDeleteSids = new LinkedHashSet<Long>();

    public void setVersion(long version) {
        put(KEY_VERSION, version);
    }

    public void addContact(int cid, String sid, String adler, String crc) {
        JSONObject c = new JSONObject();
        try {
            c.put(KEY_CID, cid);
            if (sid != null) {
                // The sid must be numeric. A NumberFormatException is caught with everything else,
                // and the whole contact is then skipped, since it is only appended after all its
                // keys are set.
                c.put(KEY_SID, Long.parseLong(sid));
            }
            c.put(KEY_CRC, crc);
            c.put(KEY_ADLER, adler);
            array(KEY_CONTACT).put(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkInitContactReq() {
        array(KEY_CONTACT);
    }

    public void addContactLocalDeleteSid(Long sid) {
        contactLocalDeleteSids.add(sid);
        array(KEY_C_DEL).put(sid);
    }

    public Set<Long> getContactLocalDeleteSid() {
        return contactLocalDeleteSids;
    }

    public void checkInitContactGroupReq() {
        array(KEY_CONTACT_GROUP);
    }

    public void addGroupByAllGroupsMap(Map<String, List<String>> sid2Titles) {
        for (Map.Entry<String, List<String>> e : sid2Titles.entrySet()) {
            try {
                JSONArray titles = new JSONArray();
                for (String title : e.getValue()) {
                    // Null titles are dropped; a contact whose titles are all null still gets an
                    // entry, with an empty cg array.
                    if (title != null) {
                        titles.put(title);
                    }
                }
                array(KEY_CONTACT_GROUP).put(new JSONObject().put(KEY_SID, e.getKey()).put(KEY_GROUP, titles));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    protected JSONArray array(String key) {
        JSONArray a = requestBody.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(key, a);
        }
        return a;
    }

    private void put(String key, Object value) {
        try {
            requestBody.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }
}
