/*
 * Builds the JSON body of a checksum request: device_id, an optional mc merge flag, and one list
 * of entries under cg for groups, ct for contacts or pt for portraits. Each factory creates the
 * request and pre-creates its list, so the body carries an empty array such as "ct":[] even if
 * nothing is added. The add methods append entries through lazy get-or-create helpers. toString
 * returns the body, which ContactProtocol.toBytes encodes for sending.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumRequest extends ContactProtocol {
    /**
     * This is the serialized body; the inherited root is never filled by this class.
     */
    JSONObject requestBody = new JSONObject();

    public static ContactChecksumRequest newGroupChecksumRequest(String deviceId) {
        ContactChecksumRequest request = new ContactChecksumRequest(deviceId);
        request.initGroupArray();
        return request;
    }
    
    /**
     * Goes through the private constructor, so contact requests always carry "mc":true.
     */
    public static ContactChecksumRequest newContactChecksumRequest(String deviceId) {
        ContactChecksumRequest request = new ContactChecksumRequest(deviceId,true);
        request.initContactArray();
        return request;
    }
    
    public static ContactChecksumRequest newPortraitChecksumRequest(String deviceId) {
        ContactChecksumRequest request = new ContactChecksumRequest(deviceId);
        request.initPortaitArray();
        return request;
    }

    public ContactChecksumRequest(String deviceId) {
        setDeviceId(deviceId);
    }
    
    private ContactChecksumRequest(String deviceId, boolean isMerge) {
        setDeviceId(deviceId);
        setMergeFlag(isMerge);
    }
    
    /**
     * A later call overwrites the earlier value.
     */
    public void setMergeFlag(boolean isMerge) {
        try {
            requestBody.put(KEY_MERGER_CONTACT,isMerge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Android's org.json drops a key whose put value is null, so a null deviceId leaves device_id
     * out of the body.
     */
    private void setDeviceId(String deviceId) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are appended in call order. A digit-only sid is written as a number, so "17" becomes
     * 17, while null, "" or "g7" leave sid out. A digit string too long for a long makes
     * Long.valueOf throw NumberFormatException, which is not caught here.
     */
    public void addGroup(int cid, String sid, String title) {
        try {
            JSONArray groups = getGroupArray();
            JSONObject g = new JSONObject();
            g.put(KEY_CID, cid);
            // isDigitsOnly is true for an empty string, so an empty sid is
            // excluded before parsing.
            if (!TextUtils.isEmpty(sid)&&TextUtils.isDigitsOnly(sid)) {
            	long serverId=Long.valueOf(sid);
                g.put(KEY_SID, serverId);
            }
            g.put(KEY_TITLE, title);
            groups.put(g);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces an entry with only cid and title.
     */
    public void addGroup(int cid, String title) {
        addGroup(cid, null, title);
    }

    /**
     * Any non-null sid is parsed as a long, and the alger argument is written under adler. Every
     * Exception is caught, so a non-numeric sid just logs and drops the whole entry, because the
     * throw comes before contacts.put.
     */
    public void addContact(int cid, String sid, String alger, String crc) {
        try {
            JSONArray contacts = getContactArray();
            JSONObject c = new JSONObject();
            c.put(KEY_CID, cid);
            if (sid!= null) {
                c.put(KEY_SID, Long.valueOf(sid));
            }
            c.put(KEY_CRC, crc);
            c.put(KEY_ADLER, alger);
            contacts.put(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        return requestBody.toString();
    }

    private JSONArray initGroupArray() {
        JSONArray result = null;
        try {
            result = getGroupArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The first call stores a new array in the body, and later calls return that same array, so
     * every addGroup appends to one list.
     */
    private JSONArray getGroupArray() throws JSONException {
        JSONArray groups = requestBody.optJSONArray(KEY_GROUP);
        if (groups == null) {
            groups = new JSONArray();
            requestBody.put(KEY_GROUP, groups);
        }
        return groups;
    }

    private void initContactArray() {
        try {
            getContactArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONArray getContactArray() throws JSONException {
        JSONArray contacts = requestBody.optJSONArray(KEY_CONTACT);
        if (contacts == null) {
            contacts = new JSONArray();
            requestBody.put(KEY_CONTACT, contacts);
        }
        return contacts;
    }
    
    /**
     * sid is parsed before the list is touched. A null or non-numeric sid throws
     * NumberFormatException to the caller, since only JSONException is caught.
     */
    public void addPortrait(String sid,int length) {
        try {
        	long serverId=Long.valueOf(sid);
            JSONArray portraits = getPortraitArray();
            JSONObject p = new JSONObject();
            p.put(KEY_SID, serverId);
            p.put(KEY_PORTRAIT_LENGTH, length);
            portraits.put(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void initPortaitArray() {
        try {
        	getPortraitArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private JSONArray getPortraitArray() throws JSONException {
        JSONArray portraits = requestBody.optJSONArray(KEY_PORTRAIT);
        if (portraits == null) {
        	portraits = new JSONArray();
            requestBody.put(KEY_PORTRAIT, portraits);
        }
        return portraits;
    }
}
