/*
 * Backs up and restores the device settings as one JSON object with one member per group, read and
 * written through SettingDao. A backup packs that JSON as settings.json, plus the local file of
 * each ring setting under ring/ followed by the setting's key. A restore copies such files into
 * the app's files dir and points the ring values at the copies. Only then does it write each group
 * that is present.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.service;

import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.protocol.SettingProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl.SettingDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the settings as one JSON object (one member per group of SettingProtocol). The package file
 * holds that JSON and the ringtone files that the ring settings name.
 */
public class SettingService {
    static final String[] GROUPS = {SettingProtocol.ITEM_RING, SettingProtocol.ITEM_VOLUME, SettingProtocol.ITEM_SCENE,
            SettingProtocol.ITEM_DISPLAY, SettingProtocol.ITEM_LOCATION, SettingProtocol.ITEM_LANGUAGE,
            SettingProtocol.ITEM_DATE};
    private static final String SETTINGS_ENTRY = "settings.json";
    private static final String RING_ENTRY = "ring/";

    private final Context context;
    private final SettingDao dao;

    public SettingService(Context context) {
        this.context = context;
        this.dao = new SettingDaoImpl(context);
    }

    /** Reads every setting, writes it and the ringtone files into the package and answers it. */
    public JSONObject buildAllSettingKey(SettingPackageFileWriter writer) throws IOException {
        try {
            JSONObject all = new JSONObject();
            for (String group : GROUPS) {
                all.put(group, dao.read(group));
            }
            // A ring group that is missing or not an object throws JSONException, which is
            // rethrown as IOException. Ring files go into the package before settings.json.
            JSONObject ring = all.getJSONObject(SettingProtocol.ITEM_RING);
            for (Iterator<String> keys = ring.keys(); keys.hasNext();) {
                String key = keys.next();
                // Only values that name an existing regular file are packed. Any other value stays
                // in the JSON with no file.
                File file = localFile(ring.getString(key));
                if (file != null) {
                    writer.putFile(RING_ENTRY + key, file);
                }
            }
            writer.putEntry(SETTINGS_ENTRY, all.toString().getBytes("UTF-8"));
            return all;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Sets the settings given; a ringtone file in the package is kept on the device and used. */
    public void putSettingValue(JSONObject allSetting, SettingPackageFileReader reader) throws JSONException, IOException {
        if (allSetting == null) {
            return;
        }
        // Ring files are restored before the group writes because this loop rewrites the values
        // inside allSetting, the caller's own object. The ring write below must see those new
        // values.
        JSONObject ring = allSetting.optJSONObject(SettingProtocol.ITEM_RING);
        if (ring != null && reader != null) {
            for (Iterator<String> keys = ring.keys(); keys.hasNext();) {
                String key = keys.next();
                byte[] data = reader.read(RING_ENTRY + key);
                if (data != null) {
                    File dir = new File(context.getFilesDir(), "ring");
                    dir.mkdirs();
                    File file = new File(dir, key + "-" + Uri.parse(ring.getString(key)).getLastPathSegment());
                    // A name that resolves outside the ring dir, such as a key holding ../, is
                    // skipped and keeps its old value.
                    if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                        continue;
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    // The value becomes a file: URI, which localFile accepts on the next backup.
                    ring.put(key, Uri.fromFile(file).toString());
                }
            }
        }
        for (String group : GROUPS) {
            JSONObject values = allSetting.optJSONObject(group);
            if (values != null) {
                dao.write(group, values);
            }
        }
    }

    /** The file a ringtone setting names, when it names a file on the device. */
    private static File localFile(String value) {
        // A file: URI gives its path and a bare absolute path passes as is. A content: URI or a
        // relative value gives null.
        Uri uri = Uri.parse(value);
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : value.startsWith("/") ? value : null;
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
