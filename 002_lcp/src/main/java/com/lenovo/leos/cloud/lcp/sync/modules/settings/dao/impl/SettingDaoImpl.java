/*
 * Both read and write pick one branch by comparing the group with the SettingProtocol names, so an
 * unknown or null group reads as an empty object and writes nothing. Each group maps to one
 * platform store: Settings.System strings for ring and display, AudioManager volumes and ringer
 * mode, Settings.Secure location mode, the resource configuration for language, and
 * Settings.System, Settings.Global and the default time zone for date. read emits the same keys
 * that write looks for, so a read result can be passed back to write for the same group.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.protocol.SettingProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads and writes the settings through the platform: Settings tables, AudioManager, locale. */
public class SettingDaoImpl implements SettingDao {
    /**
     * The Settings key names are also the JSON keys, so read and write need no mapping for these
     * groups.
     */
    private static final String[] RING_KEYS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
            Settings.System.ALARM_ALERT};
    private static final String[] DISPLAY_KEYS = {Settings.System.SCREEN_BRIGHTNESS,
            Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_OFF_TIMEOUT,
            Settings.System.ACCELEROMETER_ROTATION, Settings.System.FONT_SCALE};
    /**
     * Paired by index with VOLUME_STREAMS, so the two arrays must keep the same length and order;
     * index 1 maps "music" to STREAM_MUSIC.
     */
    private static final String[] VOLUME_NAMES = {"ring", "music", "alarm", "notification", "system", "voice_call"};
    private static final int[] VOLUME_STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_VOICE_CALL};
    private static final String RINGER_MODE = "ringer_mode";
    private static final String LOCALE = "locale";

    private final Context context;
    private final ContentResolver resolver;

    public SettingDaoImpl(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public JSONObject read(String group) throws JSONException {
        JSONObject values = new JSONObject();
        if (SettingProtocol.ITEM_RING.equals(group)) {
            for (String key : RING_KEYS) {
                // putOpt drops null values, which is how settings that were never set are left
                // out.
                values.putOpt(key, Settings.System.getString(resolver, key));
            }
        } else if (SettingProtocol.ITEM_DISPLAY.equals(group)) {
            for (String key : DISPLAY_KEYS) {
                values.putOpt(key, Settings.System.getString(resolver, key));
            }
        } else if (SettingProtocol.ITEM_VOLUME.equals(group)) {
            for (int i = 0; i < VOLUME_NAMES.length; i++) {
                // Every stream gets a value, its current index as an int, so the volume object
                // always has all six names.
                values.put(VOLUME_NAMES[i], audio().getStreamVolume(VOLUME_STREAMS[i]));
            }
        } else if (SettingProtocol.ITEM_SCENE.equals(group)) {
            values.put(RINGER_MODE, audio().getRingerMode());
        } else if (SettingProtocol.ITEM_LOCATION.equals(group)) {
            values.putOpt(Settings.Secure.LOCATION_MODE, Settings.Secure.getString(resolver, Settings.Secure.LOCATION_MODE));
        } else if (SettingProtocol.ITEM_LANGUAGE.equals(group)) {
            // The first locale of the configuration's list, as a language tag such as "en-US";
            // write parses it back with forLanguageTag.
            values.put(LOCALE, context.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        } else if (SettingProtocol.ITEM_DATE.equals(group)) {
            values.putOpt(Settings.System.TIME_12_24, Settings.System.getString(resolver, Settings.System.TIME_12_24));
            values.putOpt(Settings.Global.AUTO_TIME, Settings.Global.getString(resolver, Settings.Global.AUTO_TIME));
            values.putOpt(Settings.Global.AUTO_TIME_ZONE, Settings.Global.getString(resolver, Settings.Global.AUTO_TIME_ZONE));
            // The default time zone ID, for example "Europe/Berlin", stored under ITEM_TIME and
            // applied by write through AlarmManager.
            values.put(SettingProtocol.ITEM_TIME, TimeZone.getDefault().getID());
        }
        return values;
    }

    @Override
    public void write(String group, JSONObject values) throws JSONException {
        // Ring and display share one loop that writes every key given as a string, including keys
        // that are not in RING_KEYS or DISPLAY_KEYS.
        if (SettingProtocol.ITEM_RING.equals(group) || SettingProtocol.ITEM_DISPLAY.equals(group)) {
            for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                String key = keys.next();
                Settings.System.putString(resolver, key, values.getString(key));
            }
        } else if (SettingProtocol.ITEM_VOLUME.equals(group)) {
            for (int i = 0; i < VOLUME_NAMES.length; i++) {
                if (values.has(VOLUME_NAMES[i])) {
                    // Flags 0 sets the volume without showing the volume UI; names missing from
                    // values are skipped.
                    audio().setStreamVolume(VOLUME_STREAMS[i], values.getInt(VOLUME_NAMES[i]), 0);
                }
            }
        } else if (SettingProtocol.ITEM_SCENE.equals(group)) {
            if (values.has(RINGER_MODE)) {
                audio().setRingerMode(values.getInt(RINGER_MODE));
            }
        } else if (SettingProtocol.ITEM_LOCATION.equals(group)) {
            if (values.has(Settings.Secure.LOCATION_MODE)) {
                Settings.Secure.putString(resolver, Settings.Secure.LOCATION_MODE, values.getString(Settings.Secure.LOCATION_MODE));
            }
        } else if (SettingProtocol.ITEM_LANGUAGE.equals(group)) {
            if (values.has(LOCALE)) {
                Locale locale = Locale.forLanguageTag(values.getString(LOCALE));
                Resources res = context.getResources();
                // The current configuration is copied, given the locale and applied to this
                // process's Resources, and the JVM default Locale is set too so formatting
                // matches.
                Configuration config = new Configuration(res.getConfiguration());
                config.setLocale(locale);
                res.updateConfiguration(config, res.getDisplayMetrics());
                Locale.setDefault(locale);
            }
        } else if (SettingProtocol.ITEM_DATE.equals(group)) {
            // Each date key is written only when present, so a partial object changes only those
            // settings.
            if (values.has(Settings.System.TIME_12_24)) {
                Settings.System.putString(resolver, Settings.System.TIME_12_24, values.getString(Settings.System.TIME_12_24));
            }
            if (values.has(Settings.Global.AUTO_TIME)) {
                Settings.Global.putString(resolver, Settings.Global.AUTO_TIME, values.getString(Settings.Global.AUTO_TIME));
            }
            if (values.has(Settings.Global.AUTO_TIME_ZONE)) {
                Settings.Global.putString(resolver, Settings.Global.AUTO_TIME_ZONE, values.getString(Settings.Global.AUTO_TIME_ZONE));
            }
            if (values.has(SettingProtocol.ITEM_TIME)) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone(values.getString(SettingProtocol.ITEM_TIME));
            }
        }
    }
}
