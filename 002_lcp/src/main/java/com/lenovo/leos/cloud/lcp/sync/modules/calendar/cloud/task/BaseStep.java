/*
 * Base for step objects that each run one sync phase. The owning task is cast to HttpProvider, so
 * every request and progress report a step makes goes back through that task, which for calendars
 * is AbsCalendarTask. If the task does not implement HttpProvider, the constructor throws
 * ClassCastException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.io.IOException;

public abstract class BaseStep<C,S,R> implements SetpSync<C, S, R>,StepProgressListener {
	protected Task task;
	protected Context context;
	protected String username;
	private HttpProvider httpProvider;
	
	public BaseStep(Task task, Context context, String currentUser) {
		this.task        =  task;
		this.context     =  context;
		this.username    =  currentUser;
		this.httpProvider = (HttpProvider)task;
	}
	
	/**
	 * Appends "?gzip=true" to bizPath, so bizPath must not already carry a query string. A null
	 * path becomes the text "null". The roller targets the calendar server with the current
	 * account id.
	 */
	protected final BizURIRoller buildURIRoller(String bizPath) {
		StringBuilder localStringBuilder = new StringBuilder(String.valueOf(bizPath))
				.append("?gzip=true");
		LcpConfigHub lcpconfigHub = LcpConfigHub.init(context);
		LenovoId lenovoId = lcpconfigHub.getLenovoId();
		BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getCalendarsServer(context), localStringBuilder.toString(), lenovoId, "sync.service.example");
		return uriRoller;
	}
	
	/**
	 * Sets the owning task's step, which resets that step's progress to its starting percentage.
	 */
	public void setProgressStatus(int status) {
	    this.httpProvider.setProgressStatus(status);
	}

	@Override
	public boolean onStepProgress(int curprogress, int maxprogress, Bundle bundle) {
		return this.httpProvider.onStepProgress(curprogress, maxprogress, bundle);
	}
	
	/**
	 * isGZIP is passed through as the provider's third argument.
	 */
	protected String postForText(URIRoller uriRoller, byte[] bytes, boolean isGZIP) throws IOException {
	    return this.httpProvider.POST(uriRoller, bytes, isGZIP);
	}
	
	protected String getForText(URIRoller uriRoller, boolean isGZIP) throws IOException {
	    return this.httpProvider.GET(uriRoller, isGZIP);
	}
	
	protected byte[] getForBytes(URIRoller uriRoller, boolean isGZIP) throws IOException {
	    return this.httpProvider.GETB(uriRoller, isGZIP);
	}
}
