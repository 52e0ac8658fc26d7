package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;

import java.io.IOException;

/**
 * What a step needs of its task: progress and the task's HTTP calls.
 */
public interface HttpProvider extends StepProgressListener {
	/**
	 * SyncStep passes its first status plus 0 to 4 here, one value for each stage of the step.
	 */
	void setProgressStatus(int status);

	String POST(URIRoller uriRoller, byte[] bytes, boolean needStat) throws IOException;

	String GET(URIRoller uriRoller, boolean needStat) throws IOException;

	byte[] GETB(URIRoller uriRoller, boolean needStat) throws IOException;
}
