/*
 * Wraps a caller-supplied JSON string as a restore request body and serializes it back to UTF-8
 * bytes; the string is parsed once, in the constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreNearRequest implements SmsProtocol {
    private JSONObject requestBody = new JSONObject();
    
    /**
     * Invalid JSON throws IllegalStateException, so no instance exists without a parsed body.
     */
    public SmsRestoreNearRequest(String json){
        try {
            requestBody = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

   

    /**
     * Returns the live object, so changes made through it show in toBytes.
     */
    public JSONObject getRequestBody() {
        return requestBody;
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
