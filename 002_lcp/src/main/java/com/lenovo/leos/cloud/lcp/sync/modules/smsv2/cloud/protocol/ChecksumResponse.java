package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;

/**
 * The SMS checksum reply, laid out as the call log's: "c_add" (months and phones only the device
 * has), "diff" (both have, but they differ) and "s_add" (only the server has), each a list of
 * {month, phone:[...]}.
 */
public class ChecksumResponse extends CalllogChecksumResponse implements SmsProtocol {

	/**
	 * Parsing is the call log reply's; this class only ties it to the SMS protocol keys.
	 */
	public ChecksumResponse(String bodyString) {
		super(bodyString);
	}
}
