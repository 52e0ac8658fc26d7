/*
 * Parses a backup-check response into a flat list of per-app statuses, with one entry for each
 * array item under each of four status keys. KEYS and KEYS_STATUS are parallel arrays, so index i
 * maps a key to its Status. parse lets the base class read the common fields first, then fills the
 * list in key order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupCheckResult extends HttpResult{
    private static final String [] KEYS = {"not_exist","exist","backuped","new_version"};
    private static final Status [] KEYS_STATUS = {Status.NOT_EXISTS,Status.EXISTS,Status.BACKUPED,Status.NEW_VERSION};
    private List<BackupStatus> appstatus;
    
    public List<BackupStatus> getAppstatus() {
        return appstatus;
    }
    public void setAppstatus(List<BackupStatus> appstatus) {
        this.appstatus = appstatus;
    }
    @Override
    public HttpResult parse(JSONObject json) throws JSONException {
        super.parse(json);
        appstatus = new ArrayList<BackupStatus>();
        for (int i = 0 ; i < KEYS.length ; i++) {
            String key = KEYS[i];
            if (json.has(key)) {
                JSONArray array = json.getJSONArray(key);
                if (array != null) {
                    for (int j = 0 ; j < array.length() ; j++) {
                        // Index 2 is the backuped key, whose entries are objects carrying a
                        // package name and a dbt string; the other keys hold plain name strings.
                        if (i==2) {//backuped
                            JSONObject backupedJson = array.optJSONObject(j);
                            String name = backupedJson.optString("pn");
                            String dbt = backupedJson.optString("dbt");
                            appstatus.add(new BackupStatus(name,KEYS_STATUS[i],dbt));
                        }else {
                            String name = array.getString(j);
                            appstatus.add(new BackupStatus(name,KEYS_STATUS[i]));
                        }
                    }
                }
            }
        }
        return this;
    }
}
