/*
 * Helpers for the call-log server. One builds a URI roller from the configured server, the user's
 * Lenovo ID and a fixed realm string, and the other uses that roller to fetch the cloud call-log
 * total.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONObject;

public class CalllogUtils {
	public static URIRoller getCalllogURIRoller(Context context,String request_url) {
		String requestUrl = request_url;
		LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
		BizURIRoller roller = new BizURIRoller(
				LDSUtil.getCalllogServer(context), requestUrl, lenovoId,
				"records.backup.example");
		return roller;
	}

	/**
	 * Returns the total from data only when result is the string "1". Any other result, a missing
	 * key, non-numeric data or a network failure yields -1.
	 */
	public static int doQueryCloudCalllogNumber(Context context) {
		HttpRequestMachine mMachine = new HttpRequestMachine();
		int total=-1;
		try {
			String responseStr = mMachine.getForText(getCalllogURIRoller(context,"callhistory/api/total"));
			JSONObject res = new JSONObject(responseStr);
			String result = res.getString("result");
			if (result!=null && result.equals("1")) {
				total = Integer.parseInt(res.getString("data"));
			} else {
				LogUtil.e("CalllogUtil 返回结果错误,result:"+result);
				return -1;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		return total;
	}
}
