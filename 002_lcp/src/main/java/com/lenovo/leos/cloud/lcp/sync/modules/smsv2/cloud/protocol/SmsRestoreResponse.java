/*
 * Parses a restore reply into Sms objects, next to the result, error and count fields. An empty or
 * null body leaves root as an empty object, so getResult gives -1 and getAllSms an empty list
 * instead of throwing. getAllSms appends the parsed messages to the single list created in the
 * constructor, the same list getSmsList returns, so calling it twice holds each message twice.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreResponse implements SmsProtocol {
    JSONObject root = new JSONObject();
    private List<Sms> smsList;

    
    public SmsRestoreResponse(String bodyString) {
        // TextUtils.isEmpty covers both null and "", which skip parsing.
        if (!TextUtils.isEmpty(bodyString)) {
            try {
                root = new JSONObject(bodyString);
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        smsList = instanceSMS();
    }
    
    public List<Sms> getSmsList() {
        return smsList;
    }
    private List<Sms> instanceSMS() {
        if (smsList == null) {
            smsList = new ArrayList<Sms>();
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
        return root.optInt(KEY_ADD_NUM);
    }
    
    public int getUpdateNum() {
        return root.optInt(KEY_UPDATE_NUM);
    }
    
    /**
     * Reads "local_number", 0 when missing.
     */
    public int getLocalNumber() {
        return root.optInt(LOCAL_NUMBER);
    }
    
    public List<Sms> getAllSms() {
        if (root != null) {
            try {
                JSONArray data = getDataArray();
                int n = data.length();
                for (int i = 0; i < n; i++) {
                    // Only this call can throw, when an element is not a JSON object; the other
                    // fields use opt getters, so missing numbers become 0 and missing strings "".
                    JSONObject item = data.getJSONObject(i);
                    Sms sms = new Sms();
                    // The message id comes from the "sid" key.
                    sms.setId(item.optInt(KEY_SID));
                    sms.setAddress(item.optString(KEY_ADDRESS));
                    sms.setDate(item.optLong(KEY_DATE));
                    sms.setStatus(item.optInt(KEY_STATUS));
                    sms.setType(item.optInt(KEY_TYPE));
                    sms.setSubject(item.optString(KEY_SUBJECT));
                    sms.setBody(item.optString(KEY_BODY));
                    sms.setServiceCenter(item.optString(KEY_SERVICE_CENTER));
                    sms.setLocked(item.optInt(KEY_LOCKED));
                    // Defaults to 1 rather than 0 when "read" is missing.
                    sms.setRead(item.optInt(KEY_READ, 1));
                    smsList.add(sms);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }

        return smsList;
    }
    
    public int getAllCount() {
        // Top-level "count", 0 when missing; it is read apart from the length of "data".
        return root == null ? 0 : root.optInt(KEY_COUNT);
    }
    private JSONArray getDataArray() throws JSONException {
        // A missing "data" gives an empty array, so getAllSms adds nothing.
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
