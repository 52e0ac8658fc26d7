/*
 * Holds one profile upload's metadata: the data key and category go out as separate request
 * fields, and a JSON object of other values becomes the data_value text.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesMetaInfo implements MetaInfo {

    private String appKey;
    private String category;

    public ProfilesMetaInfo(String appKey) {
        assert appKey != null;
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    protected JSONObject storage = new JSONObject();

    /**
     * The key appKey replaces the data key, and any other key, category included, goes into
     * storage. For example, set("theme", "dark") makes text() return {"theme":"dark"}.
     */
    @Override
    public void set(String key, Object value) {
        try {
            if (key != null && key.equals("appKey")) {
                appKey = String.valueOf(value);
            } else {
                storage.put(key, value);
            }
        } catch (JSONException jsone) {
            throw new IllegalStateException("Unexcepted JSONException");
        }
    }

    public String text() {
        return storage.toString();
    }

}
