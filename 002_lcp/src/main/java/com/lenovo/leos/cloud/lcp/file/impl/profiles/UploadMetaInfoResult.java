/*
 * Holds the server's reply to a metadata upload: the result code, the id of the created record and
 * an error message.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import com.lenovo.leos.cloud.lcp.file.impl.FileResult;

import org.json.JSONException;
import org.json.JSONObject;

class UploadMetaInfoResult implements FileResult {

	private int result;

	private int dataId;

	private String errMsg;

	public UploadMetaInfoResult(int result, int dataId, String errMsg) {
		this.result = result;
		this.dataId = dataId;
		this.errMsg = errMsg;
	}

	/**
	 * Missing fields fall back to 0 and an empty string, so a reply without result reads as
	 * success.
	 */
	public static UploadMetaInfoResult createFromJson(String responseString)
			throws JSONException {
		JSONObject json = new JSONObject(responseString);
		return new UploadMetaInfoResult(json.optInt("result"),
				json.optInt("data_id"), json.optString("error"));
	}

	@Override
	public int getResult() {
		return result;
	}

	public int getDataId() {
		return dataId;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
