/*
 * Posts a profile's metadata to the app config server as a JSON backup request and parses the
 * reply into an UploadMetaInfoResult. ProfilesFileAPIImpl calls it before the content transfer
 * inherited from PilotSupport.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.PilotSupport;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesPilotSupport extends
		PilotSupport<Entity<ProfilesMetaInfo>> {

	private HttpRequestMachine machine = new HttpRequestMachine();

	public ProfilesPilotSupport(Context context, LenovoId lenovoId,
			String realmId) {
		super(context, lenovoId, realmId,
				"appconfig");
	}

	/**
	 * Posts to v1/backup with the account id and realm. An unparsable reply becomes
	 * IllegalStateException, which the uploader counts as result 1, while I/O and cancellation
	 * exceptions propagate.
	 */
	public UploadMetaInfoResult uploadMetaInfo(ProfilesMetaInfo metaInfo,
			boolean haveFile) throws IOException, UserCancelException {
		try {
			String requestString = buildRequestString(metaInfo, haveFile);
			BizURIRoller roller = new BizURIRoller(
					LDSUtil.getAppConfigServer(context), "v1/backup", lenovoId,
					realmId);

			String responseString = machine.postForText(roller, requestString);
			Log.d("AppConfFileService", "requestString:" +requestString+",response:"+responseString);
			return UploadMetaInfoResult.createFromJson(responseString);
		} catch (JSONException jsone) {
			throw new IllegalStateException(
					"Unexcepted JSONException ocurrs", jsone);
		}
	}
	/**
	 * data_value carries ProfilesMetaInfo.text(). A null category leaves data_category out,
	 * because org.json drops keys put with null. have_file reports whether the entity has content.
	 */
	private String buildRequestString(ProfilesMetaInfo metaInfo,
			boolean haveFile) {
		try {
			JSONObject json = new JSONObject();
			json.put("device_id", DeviceUtil.getDeviceId(context));
			json.put("device_model", DeviceUtil.getDeviceModel());
			json.put("data_key", metaInfo.getAppKey());
			json.put("data_category", metaInfo.getCategory());
			json.put("data_value", metaInfo.text());
			json.put("have_file", haveFile);
			return json.toString();
		} catch (JSONException jsone) {
			throw new IllegalStateException(
					"Unexcepted JSONException ocurrs", jsone);
		}
	}

}
