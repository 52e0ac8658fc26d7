package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

/**
 * Parsed backup reply, in the same shape as MainEventBackupResponse.
 */
public class SubEventBackupResponse extends MainEventBackupResponse {
	/**
	 * It has no parsing of its own; the inherited tranverseResponse reads the reply.
	 */
	public SubEventBackupResponse(String bodyString) {
		super(bodyString);
	}
}
