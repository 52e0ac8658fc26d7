package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

/**
 * The backup reply: result, error, add_num and update_num, read as the restore reply's.
 */
public class SmsBackupResponse extends SmsRestoreResponse {

	public SmsBackupResponse(String bodyString) {
		super(bodyString);
	}

	@Override
	public String toString() {
		// The whole reply JSON, for logging.
		return root.toString();
	}
}
