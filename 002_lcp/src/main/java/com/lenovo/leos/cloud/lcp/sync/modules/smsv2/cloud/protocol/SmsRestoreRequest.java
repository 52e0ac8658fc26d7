/*
 * Builds a restore request body that carries a device id and pid plus an optional "data" array of
 * entries. getDataArray creates that array on first use and stores it in the body, so the add
 * methods append straight into what toString and toBytes serialize. hasRestoreData reports whether
 * the array exists, not whether it has entries. removeDate drops it, after which the next add
 * starts a new empty array.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreRequest implements SmsProtocol {
    
    JSONObject requestBody = new JSONObject();
    
    public SmsRestoreRequest(String deviceId, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * Appends the object as a single element of "data".
     */
    public void addRestoreBodyByMonth(JSONObject oneMonth) {
        JSONArray data = getDataArray();
        data.put(oneMonth);
    }
    
    /**
     * Copies each element one by one, so adding arrays of 3 and 2 elements gives "data" of length
     * 5, not two nested arrays.
     */
    public void addRestoreBody(JSONArray sms) throws JSONException {
        JSONArray data = getDataArray();
        int n = sms.length();
        for (int i = 0; i < n; i++) {
            data.put(sms.get(i));
        }
    }
    
    public JSONArray getDataArray() {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            try {
                requestBody.put(KEY_DATA, data);
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return data;
    }
    
    public boolean hasRestoreData(){
        // Also true for an empty array once getDataArray has been called.
        if(requestBody.opt(KEY_DATA)!=null){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    public void removeDate() {
        requestBody.remove("data");
    }

    @Override
    public byte[] toBytes() {
        String val = requestBody.toString();
        try {
            return val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }
}
