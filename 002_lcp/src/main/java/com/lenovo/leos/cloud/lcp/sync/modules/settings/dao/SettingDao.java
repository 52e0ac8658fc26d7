package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's settings, by group (the groups of SettingProtocol: ring, volume, scene...). */
public interface SettingDao {
    /** The values of the group as the device has them now; unset values are left out. */
    JSONObject read(String group) throws JSONException;

    /** Sets the given values of the group; values not given stay as they are. */
    void write(String group, JSONObject values) throws JSONException;
}
