package com.lenovo.leos.cloud.lcp.sync.modules.autosync.service.config;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileQueryAPI;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server's configuration of the automatic backup: the app-config service's default
 * profile "autoSyncConfig", whose value holds per module (contact, sms, calendar)
 * {"auto_sync": bool, "interval": minutes}. It sets the keys the checks read,
 * <MODULE>_IS_AUTO_SYNC_SERVER_CONFIG and <MODULE>_AUTO_SYNC_INTERNAL_SERVER_CONFIG. Without an
 * answer the keys stay as they were.
 */
public class PosterDownloadRun {
	public static final String CONFIG_KEY = "autoSyncConfig";
	private static final String[] MODULES = { "CONTACT", "SMS", "CALENDAR" };
	private static PosterDownloadRun instance;
	private final Context context;

	private PosterDownloadRun(Context context) {
		this.context = context;
	}

	public static synchronized PosterDownloadRun getInstance(Context context) {
		// A call with a different Context replaces the instance, so it always holds the last
		// caller's context.
		if (instance == null || instance.context != context) {
			instance = new PosterDownloadRun(context);
		}
		return instance;
	}

	/** Fetches and saves the configuration on the calling thread (the auto sync's worker). */
	public void start() {
		ProfilesBackupInfo profile = ProfilesFileQueryAPI.getInstance(context).queryDefaultProfile(CONFIG_KEY);
		// Without a profile, every key keeps its current value.
		if (profile == null) {
			return;
		}
		try {
			// A body that is not a JSON object throws here, before any key is saved.
			JSONObject config = new JSONObject(profile.getDataValue());
			for (String module : MODULES) {
				// Locale.US keeps the lowercased keys the same whatever the device's language.
				JSONObject item = config.optJSONObject(module.toLowerCase(Locale.US));
				// A module missing from the answer keeps its old keys.
				if (item != null) {
					// Missing fields are saved as false and 0.
					SettingTools.saveBoolean(context, module + "_IS_AUTO_SYNC_SERVER_CONFIG", item.optBoolean("auto_sync"));
					SettingTools.saveInt(context, module + "_AUTO_SYNC_INTERNAL_SERVER_CONFIG", item.optInt("interval"));
				}
			}
		} catch (JSONException e) {
			LogUtil.e(e);
		}
	}
}
