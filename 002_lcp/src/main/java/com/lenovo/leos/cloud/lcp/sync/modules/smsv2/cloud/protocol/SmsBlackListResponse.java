/*
 * Parses a blacklist reply of the form shown below into a result code, an error string and a list
 * of phone numbers. The no-argument constructor gives an empty body, so getResult reports -1 and
 * getAllData returns an empty list. getAllData reads the "data" array and keeps the list for later
 * calls.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * {"result":0,"data":[]}
 */
public class SmsBlackListResponse implements SmsProtocol {
    JSONObject root = null;
    List<String> data = null;
    public SmsBlackListResponse() {
        root = new JSONObject();
    }
    /**
     * A body that is not a JSON object throws IllegalStateException wrapping the JSONException.
     */
    public SmsBlackListResponse(String bodyString) {
        try {
            root = new JSONObject(bodyString);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    public int getResult() {
        // Returns -1 when the key is absent, which can never equal KEY_SUCCESS (0).
        return (root != null && root.has(KEY_RESULT)) ? root.optInt(KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    public List<String> getAllData() {
        // Only a non-empty cached list is reused; an empty result is rebuilt from root on every
        // call.
        if (data != null && !data.isEmpty()) {
            return data;
        }
        List<String> result = new ArrayList<String>();
        JSONArray dataArray = root.optJSONArray(KEY_DATA);
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                // optString converts non-string elements, so a number 138 becomes "138".
                result.add(dataArray.optString(i));
            }
        }
        data = result;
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
