package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.IOException;

/**
 * Called for each message of SmsDaoV2.traverseSms; returning false stops the traversal.
 */
public interface SmsVisitor {

	/**
	 * cur counts from zero; the checksum builder reports cur + 1 of total.
	 */
	boolean onVisit(Sms sms, int cur, int total, int offset) throws IOException;
}
