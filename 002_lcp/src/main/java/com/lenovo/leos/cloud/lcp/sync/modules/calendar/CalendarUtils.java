/*
 * Asks the calendar server for the version of the user's calendar data with one GET.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.SyncStep;

import org.json.JSONObject;

public class CalendarUtils {
	/**
	 * The version of the user's calendar data on the server, or -1 when it can't be read.
	 */
	public static int getCalendarVersion(Context context) {
		try {
			BizURIRoller roller = new BizURIRoller(LDSUtil.getCalendarsServer(context),
					SyncStep.PATH + "version", LcpConfigHub.init(context).getLenovoId(), "sync.service.example");
			JSONObject res = new JSONObject(new HttpRequestMachine().getForText(roller));
			// A reply whose result is not 0, or that has no version, gives -1, as does any
			// exception from the request or the parsing, so callers cannot tell these cases apart.
			return res.optInt("result", -1) == 0 ? res.optInt("version", -1) : -1;
		} catch (Exception e) {
			LogUtil.e(e);
			return -1;
		}
	}
}
