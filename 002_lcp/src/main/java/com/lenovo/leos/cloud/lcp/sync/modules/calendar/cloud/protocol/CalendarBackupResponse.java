package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

/**
 * Parsed backup reply, in the same shape as MainEventBackupResponse.
 */
public class CalendarBackupResponse extends MainEventBackupResponse {
	/**
	 * A body that is not a JSON object throws IllegalStateException.
	 */
	public CalendarBackupResponse(String bodyString) {
		super(bodyString);
	}
}
