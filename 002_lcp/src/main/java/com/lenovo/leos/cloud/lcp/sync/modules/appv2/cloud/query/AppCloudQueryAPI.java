/*
 * Process-wide singleton that asks the app server about the locally installed apps. backupCheck
 * builds a JSON request from the local app list, and appChecksum posts it and parses the reply
 * into a BackupCheckResult. A non-success result code is kept per thread for getLastError.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.query;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.BackupCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppCloudQueryAPI {

	private static final String TAG ="AppCloudQueryAPI";

	private static AppCloudQueryAPI queryAPIInstance;
	
	private Context context;
	
	private LenovoId lenovoId;
	
	private HttpRequestMachine machine = new HttpRequestMachine();
	
	/**
	 * Kept per thread so that concurrent callers each see only their own last error; it is cleared
	 * at the start of each request and stays null on success.
	 */
	private ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();
	
	private AppCloudQueryAPI(Context context, LenovoId lenovoId) {
		this.context = context;
		this.lenovoId = lenovoId;
	}
	
	/**
	 * The first call fixes the context and Lenovo ID for all later calls, whatever context those
	 * calls pass.
	 */
	public static synchronized AppCloudQueryAPI getInstance(Context context) {
		if(queryAPIInstance == null) {
			final LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
			queryAPIInstance = new AppCloudQueryAPI(context, lenovoId);
		}
		return queryAPIInstance;
	}
	
	public Integer getLastError() {
		return lastError.get();
	}
	
	public BackupCheckResult backupCheck() throws IOException {
		return backupCheck(false);
	}
	
	public BackupCheckResult backupCheck(boolean isCheckAppData) throws IOException {

		String data = null;
		try {
			final JSONObject json = new JSONObject();
			// Each local app contributes one asJson object to the applist array.
			final List<AppInfo> localAppList = LocalAppUtils.localAppList(context, false);
			final JSONArray array = new JSONArray();
			for(AppInfo appInfo : localAppList) {
				array.put(appInfo.asJson());
			}
			json.put(AppProtocol.KEY_APPLIST, array);
			json.put(AppProtocol.KEY_DATA_LIST, isCheckAppData);

			data= json.toString();
			Log.d(TAG, data);
			
			return appChecksum(data);

		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}

	}
	
	private BackupCheckResult appChecksum(String request) throws IOException, JSONException {
		lastError.remove();
		final BizURIRoller roller = new BizURIRoller(LDSUtil.getAppServer(context), "v3/backupcheck", lenovoId, "backup-api.example");
		// An IOException from the post propagates with lastError already cleared, so getLastError
		// returns null after a network failure.
		String responseString = machine.postForText(roller, request.getBytes("UTF-8"));

		JSONObject respJson = new JSONObject(responseString);
		BackupCheckResult result = (BackupCheckResult) new BackupCheckResult().parse(respJson);
		// Only a non-zero result is recorded; for example, a result of 5 makes getLastError return
		// 5 on this thread.
		if (result.getResult() != AppProtocol.KEY_SUCCESS) {
			lastError.set(result.getResult());
		}
		return result;
	}
	
}
