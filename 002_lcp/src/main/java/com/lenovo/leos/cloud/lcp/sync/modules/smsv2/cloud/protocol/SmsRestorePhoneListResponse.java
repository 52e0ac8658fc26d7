/*
 * Parses a restore reply that lists conversations into SmsConversation objects holding an address,
 * a message count and a body, next to the result, error and added/updated counters. The
 * constructor parses the body and creates the single list that getAllSms refills and getSmsList
 * returns. Because getAllSms clears that list first, getSmsList returns an empty list until
 * getAllSms has run, and each getAllSms call replaces the contents instead of adding to them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestorePhoneListResponse implements SmsProtocol {
    
    JSONObject root = new JSONObject();
    
    private List<SmsConversation> smsList;
    
    /**
     * A body that is not a JSON object throws IllegalStateException wrapping the JSONException.
     */
    public SmsRestorePhoneListResponse(String bodyString) {
        try {
            root = new JSONObject(bodyString);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        smsList = instanceSMS();
    }
    
    public List<SmsConversation> getSmsList() {
        return smsList;
    }
    /**
     * Creates the list only when none exists; at construction it is always null, so the
     * constructor gets a new empty list.
     */
    private List<SmsConversation> instanceSMS() {
        if (smsList == null) {
            smsList = new ArrayList<SmsConversation>();
        }
        return smsList;
    }

    public int getResult() {
        return (root != null && root.has(KEY_RESULT)) ? root.optInt(KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    public int getAddNum() {
        // optInt yields 0 when the field is missing.
        return root.optInt(KEY_ADD_NUM);
    }
    
    public int getUpdateNum() {
        return root.optInt(KEY_UPDATE_NUM);
    }
  
    public List<SmsConversation> getAllSms() {
        // Clearing first means repeated calls return the same entries once, not twice.
        smsList.clear();
        try {
            JSONArray data = getDataArray();
            int n = data.length();
            for (int i = 0; i < n; i++) {
                // getJSONObject and getString throw when an element is not an object or lacks
                // "body", which aborts the whole parse with IllegalStateException; address and
                // count fall back to "" and 0.
                JSONObject item = data.getJSONObject(i);
                SmsConversation sms = new SmsConversation();
                sms.setAddress(item.optString(KEY_ADDRESS));
                sms.setCount(item.optInt(KEY_COUNT));
                sms.setContent(item.getString(KEY_BODY));
                smsList.add(sms);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }

        return smsList;
    }
    private JSONArray getDataArray() throws JSONException {
        // A missing "data" yields an empty array, so the loop runs zero times.
        JSONArray data = root.optJSONArray(KEY_DATA);
        if (data == null) {
            return new JSONArray();
        }
        return data;
    }

    @Override
    public byte[] toBytes() {
        String val = root.toString();
        try {
            return val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }
}
