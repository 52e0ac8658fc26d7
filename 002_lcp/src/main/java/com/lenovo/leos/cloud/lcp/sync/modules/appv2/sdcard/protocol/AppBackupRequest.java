/*
 * Builds a JSON request body that lists apps by package name and version code under a "data"
 * array, along with root-level count, time and category fields, and turns it into UTF-8 text.
 * Callers add apps one at a time, set the root fields, then read the text through toString or
 * toBytes; clearData drops everything so the object can be filled again.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupRequest implements Protocol {
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_VERSION_CODE = "version_code";
	public static final String KEY_DATA = "data";
	public static final String LOCAL_NUMBER = "local_number";
	public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";
	/**
	 * The single mutable document that every put method writes into; clearData replaces it with a
	 * new object rather than emptying it.
	 */
	JSONObject requestBody = new JSONObject();

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() throws UnsupportedEncodingException {
		try {
			return toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return toString().getBytes("UTF-8");
		}
	}

	/**
	 * Appends one object holding package_name and version_code. Duplicates are not filtered, so
	 * adding the same app twice gives two entries. A JSONException is rethrown unchecked so
	 * callers need no checked handling.
	 */
	public void addApp(AppInfo app) {
		try {

			JSONArray datas = getDataArray();

			JSONObject data = new JSONObject();
			data.put(KEY_PACKAGE_NAME, app.getPackageName());
			data.put(KEY_VERSION_CODE, app.getVersionCode());

			datas.put(data);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * Creates the "data" array on first use and stores it in the body, so later calls append to
	 * that same array; optJSONArray also returns null when "data" holds a non-array value, which
	 * is then replaced.
	 */
	private JSONArray getDataArray() throws JSONException {
		JSONArray datas = requestBody.optJSONArray(KEY_DATA);
		if (datas == null) {
			datas = new JSONArray();
			requestBody.put(KEY_DATA, datas);
		}
		return datas;
	}



    /**
     * Any array fetched before this call is no longer part of the body.
     */
    public void clearData(){
        this.requestBody= new JSONObject();
    }


	/**
	 * Root fields are overwritten by repeated calls, so only the last value is kept.
	 */
	public void putNumberToJSONroot(int number) throws JSONException{

		requestBody.put(LOCAL_NUMBER, number);
	}

	public void putTimeToJSONroot(long time) throws JSONException{
		requestBody.put(LOCAL_TIME, time);
	}
    public void putCatogaryToJSONroot(String str) throws JSONException{
    	requestBody.put(LOCAL_CATOGARY, str);
    }

}
