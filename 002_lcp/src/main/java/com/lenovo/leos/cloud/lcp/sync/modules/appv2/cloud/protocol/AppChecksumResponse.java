/*
 * Reads the lists in a checksum response and passes each entry to a caller-supplied Visitor along
 * with a progress fraction. Plain name arrays go through traverse. Entries under the backed-up and
 * data-directory keys are objects, which traverseBackuped and traverseDataDir unpack field by
 * field. A missing key produces no callbacks at all.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppChecksumResponse extends AbsResultJson {

	/**
	 * Callback that receives one entry at a time; progress is (index+1)/length, so the last entry
	 * reports 1.0.
	 */
	public static interface Visitor {
		
		void onVisitDataDir(float progress, String pn, int vc, String pk, String dir);
		
		void onVisitPkname(float progress, String pkname);
		
		void onVisitBackuped(float progress, String pn, String dbt);
		
	}
	
	public AppChecksumResponse(String bodyString) {
		super(bodyString);
	}
	
	public void traverseRestoreAppList(Visitor visitor) {
		final JSONArray array = root.optJSONArray(KEY_APPLIST);
		traverse(array, visitor);
	}
	
	public void traverseResotoreAppDataList(Visitor visitor) {
		final JSONArray array = root.optJSONArray(KEY_DATA_LIST);
		traverse(array, visitor);
	}
	
	public void traverseAppNotExist(Visitor visitor) {
		final JSONArray array = root.optJSONArray(KEY_NOT_EXIST);
		traverse(array, visitor);
	}
	
	public void traverseAppExist(Visitor visitor) {
		final JSONArray array = root.optJSONArray(KEY_EXIST);
		traverse(array, visitor);
	}
	
	public void traverseAppBackuped(Visitor visitor) {
		final JSONArray array = root.optJSONArray(KEY_BACKUPED);
		traverseBackuped(array, visitor);
	}
	
	public void traverseAppDataDir(Visitor visitor) {
		final JSONArray array = root.optJSONArray(KEY_DATA_DIR);
		traverseDataDir(array, visitor);
	}
	
	/**
	 * Each entry is read as an object whose pn, vc, pk and dir fields go to onVisitDataDir; the
	 * opt getters return an empty string or 0 for absent fields.
	 */
	private void traverseDataDir(JSONArray array, Visitor visitor) {
		if(array != null) {
			final int len = array.length();
			for(int i = 0; i < len; i++) {
				final JSONObject itemJson = array.optJSONObject(i);
				final String pn = itemJson.optString(KEY_PN);
				final int vc = itemJson.optInt(KEY_VC);
				final String pk = itemJson.optString(KEY_PK);
				final String dir = itemJson.optString(KEY_DIR);
				visitor.onVisitDataDir(1.0f * (i + 1) / len, pn, vc, pk, dir);
			}
		}
	}
	
	private void traverseBackuped(JSONArray array, Visitor visitor) {
		if(array != null) {
			final int len = array.length();
			for(int i = 0; i < len; i++) {
				final JSONObject itemJson = array.optJSONObject(i);
				final String pn = itemJson.optString(KEY_PN);
				final String dbt = itemJson.optString(KEY_DBT);
				visitor.onVisitBackuped(1.0f * (i + 1) / len, pn, dbt);
			}
		}
	}
	
	/**
	 * Empty names are skipped but still count toward len: with three entries where the second is
	 * empty, the visitor sees progress 1/3 and then 1.0.
	 */
	private void traverse(JSONArray array, Visitor visitor) {
		if(array != null) {
			final int len = array.length();
			for(int i = 0; i < len; i++) {
				final String pkname = array.optString(i);
				if(!TextUtils.isEmpty(pkname)) {
					visitor.onVisitPkname(1.0f * (i + 1) / len, pkname);
				}
			}
		}
	}
	
}
