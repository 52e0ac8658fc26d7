/*
 * Shared apk step for app backup tasks. It either links an apk the server already has or sends the
 * apk file as a multipart POST. Subclasses receive all progress through notifyFileUploadProgress.
 * appUploadExecute stores apk metadata headers in the headers field, and beforeRequest copies
 * those headers onto the requests it is given. Both network paths return the server's "result"
 * code, where 0 means success, or 2 when the reply is not JSON. zipAppdata and getAppDataSize also
 * supply the data size that subclasses use for progress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AbsAppTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.FileUploadProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.FileBodyOffset;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParentBackupTask extends AbsAppTask{
	protected static final String TAG = "ParentBackupTask";
	protected static final int DEF_APP_SIZE = 1000;
	//apk数据
	Map<String, String> headers;
	public ParentBackupTask(TaskID taskId, Context context) {
		super(taskId, context);
	}
	/**
	 * 
	 * @param uploadedSize appData压缩后的大小和apk的大小
	 */
	protected abstract void notifyFileUploadProgress(AppInfo appInfo,long uploadedSize, boolean isHighSpeed);
	
	public File zipAppdata(LocalAppInfo appItem) throws IOException {
		// backupUtil is inherited; a failed copy is raised as an unchecked exception.
		if (!backupUtil.backupDataToSD(appItem)) {
			throw new RuntimeException("数据拷贝到SD错误！");
		}
		File zipFile = backupUtil.getDataFile(appItem.getPackageName());
		// A missing or empty zip is treated as a failure.
		if (zipFile.exists() && zipFile.length() != 0) {
			appItem.getAppDataSize().longValue();
			long newAppDataSize = zipFile.length();
			appItem.setAppDataSize(newAppDataSize);
			return zipFile;
		}
		throw new FileNotFoundException("zip app data error!");
	}
	/**
	 * 获取预定要上传的App + data的存在ROM中的大小
	 */
	protected long getAppDataSize(AppInfo info){
		// Apps whose apk must be uploaded (NOT_EXISTS) count the apk size, while others count a
		// fixed 1000. Example: an apk of 5000 with data of 3000 gives 8000 when NOT_EXISTS and
		// 4000 otherwise.
		long appSize = 1000;
		if (info.getAppStatus() == AppStatus.NOT_EXISTS) {
			appSize = info.getSize();
		}
		return appSize+info.getAppDataSize();
	}
	/**
	 * 
	 * @param appItem
	 * @return 上传结果，0为成功
	 * @throws IOException
	 * @throws UserCancelException
	 */
	protected int singleUploadApp(LocalAppInfo appItem)
			throws IOException, UserCancelException {
		int result = 0;
		if (appItem.getAppStatus() == AppStatus.EXISTS
				|| appItem.getAppStatus() == AppStatus.BACKUPED) {
			// Example: for a planned size of 4000 the link path reports 41, then 42, with the
			// high-speed flag set.
			notifyFileUploadProgress(appItem, getAppDataSize(appItem)/100+1,true);
			result = appLinkExecute(appItem);
			notifyFileUploadProgress(appItem, getAppDataSize(appItem)/100+2,true);
		} else {
			result = appUploadExecute(appItem);
		}
		return result;
	}
	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
		// Returns false whether or not headers were added.
		if(headers != null && !headers.isEmpty()){
			Set<Map.Entry<String, String>> entrySet = headers.entrySet();
			for(Map.Entry<String, String> header : entrySet){
				request.addHeader(header.getKey(), header.getValue());
			}
			return false;
		}
		return false;
	}
	/**
	 * app直接上传
	 * @param app
	 * @return 上传结果，0为成功
	 * 
	 */
	private int appUploadExecute( LocalAppInfo app)
			throws IOException, UserCancelException {
		
		notifyFileUploadProgress(app, 0, false);
		URIRoller roller = AppUtil.getAppURIRoller(mContext,
				"v3/appupload" + "?package_name=" + app.getPackageName()
						+ "&version_code=" + app.getVersionCode());
		headers = buildHeaders(app);
		File appFile = app.asFile();
		if (!appFile.exists()) {
			throw new FileNotFoundException(appFile.getAbsolutePath());
		}
		checkThrowCancelException();
		Charset charset = Charset.forName("UTF-8");
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
		// Sends the whole apk, from offset 0 to getSize, matching the Upload-Offset header.
		FileBodyOffset filePart = new FileBodyOffset(app, appFile, "UTF-8",
				0L, app.getSize());
		filePart.setListener(fileUploadProgressListener, this);
		entity.addPart("file", filePart);
		String respStr = "";
		try {
			checkThrowCancelException();
			respStr = postForText(roller, entity);
			JSONObject resultJson = new JSONObject(respStr);
			// org.json's optInt gives 0 when "result" is absent, so such a reply counts as
			// success.
			return resultJson.optInt("result");
		} catch (JSONException e) {
			
			Log.w(TAG, e);
		}
		// Reached only when the reply could not be parsed as JSON.
		return 2;
	}
	
	
	private Map<String, String> buildHeaders(LocalAppInfo app) {
		// 设置HEAD数据
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Upload-Offset", "0");
		headers.put("Apk-Length", Long.toString(app.getSize()));
		headers.put("Apk-PublicKey", app.getPKMD5());
		headers.put("Apk-Dpi", LocalAppUtils.getDpi());
		String name = app.getName();
		try {
			// If encoding fails, the raw name is sent.
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		headers.put("Apk-Name", name);

		// Only for the default locale Locale.CHINA is the name repeated under a language-specific
		// header.
		if (Locale.CHINA.equals(Locale.getDefault())) {
			headers.put("Apk-Name-"
					+ LocalAppUtils.getLanguage(Locale.SIMPLIFIED_CHINESE),
					name);
		}

		String versionName = app.getVersionName();
		// An empty or null version name is sent as "0".
		versionName = TextUtils.isEmpty(versionName) ? "0" : versionName;
		headers.put("Version-Name", versionName);
		return headers;
	}
	/**
	 * app已存在，更新绑定关系
	 * @param appItem
	 * @return 上传结果，0为成功
	 * 
	 */
	private int appLinkExecute( LocalAppInfo appItem)
			throws IOException, UserCancelException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		// The server receives a one-element applist built from asJson.
		array.put(appItem.asJson());
		if (isCancelled()) {
			throw new UserCancelException();
		}
		try {
			json.put("applist", array);
			String bckupUrl = "v3/applink";
			URIRoller roller = AppUtil.getAppURIRoller(mContext, bckupUrl);
			String respStr = postForText(roller, json.toString().getBytes(), false);
			JSONObject resultJson = new JSONObject(respStr);
			return resultJson.optInt("result");
		} catch (JSONException e) {
			
			Log.w(TAG, e);
		}
		return 2;
	}

	private FileUploadProgressListener fileUploadProgressListener = new FileUploadProgressListener() {
		
		@Override
		public void onUpload(AppInfo appInfo,long uploadedSize, boolean isHighSpeed) {
			// Progress is reported first, then the cancel check runs for each progress step.
			notifyFileUploadProgress(appInfo, uploadedSize, isHighSpeed);
			checkThrowCancelException();
		}
		
	};
	
	@Override
	protected Bundle getSubParams() {
		// AppDataBackupTask replaces this bundle for each app in initUploadParams.
		return progressBundle;
	}

}
