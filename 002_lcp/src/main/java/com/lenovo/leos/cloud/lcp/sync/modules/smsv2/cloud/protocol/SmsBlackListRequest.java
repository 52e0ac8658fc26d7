/*
 * Builds the JSON body of a blacklist request: a fixed type value plus an "add" array and a "del"
 * array of phone numbers. The constructor puts both arrays into the body once. The add and del
 * methods then fill those same array objects, so toString and toBytes always serialize the current
 * contents. Within each array a number is stored at most once.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "add":黑名单添加列表, "del":黑名单删除列表。
 */
public class SmsBlackListRequest implements SmsProtocol {

    private JSONObject requestBody = new JSONObject();
    private JSONArray add = new JSONArray();
    private JSONArray del = new JSONArray();

    /**
     * The keys and the type are constants, so a JSONException is not expected here; it is rethrown
     * unchecked so callers need not declare it.
     */
    public SmsBlackListRequest() {
        try {
            requestBody.put(SmsProtocol.KEY_TYPE, SMS_BLACKLIST_TYPE);
            requestBody.put(KEY_BLACKLIST_ADD, add);
            requestBody.put(KEY_BLACKLIST_DEL, del);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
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

    /**
     * 保证不出现重复的号码记录
     */
    public boolean isExists(JSONArray data, String phone) {
        String jsonPhone = null;
        // Compares the string form of each element, e.g. for ["123","456"] and "456" it returns
        // true at index 1.
        for (int i = 0; i < data.length(); i++) {
            jsonPhone = data.optString(i);
            if (jsonPhone.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each phone is checked against the growing array, so duplicates inside phoneList also
     * collapse: ["1","1"] adds one "1". A number may still be in both add and del, because each
     * method checks only its own array.
     */
    public void add(List<String> phoneList) {
        for (String phone : phoneList) {
            if (!isExists(add, phone)) {
                add.put(phone);
            }
        }
    }

    public void del(List<String> phoneList) {
        for (String phone : phoneList) {
            if (!isExists(del, phone)) {
                del.put(phone);
            }
        }
    }
}
