package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the SMS module: server URIs, phone numbers, query clauses and message keys.
 */
public final class SmsUtil {

	private SmsUtil() {
	}

	/**
	 * The SMS server from LDSUtil with the given path (e.g. "pcs/v3/checksum") and the account of
	 * LcpConfigHub.
	 */
	public static URIRoller getSmsURIRoller(Context context, String relPath) {
		return new BizURIRoller(LDSUtil.getSmsServer(context), relPath,
				LcpConfigHub.init(context).getLenovoId(), "sms.cloud.example");
	}

	/**
	 * Drops spaces, '-', brackets and a +86 / 0086 country prefix; null gives "".
	 */
	public static String formatPhone(String phone) {
		if (phone == null) {
			return "";
		}
		// "+86 (138) 1234-5678" becomes "13812345678". Only one China prefix is removed; other
		// country codes stay.
		String p = phone.replaceAll("[\\s\\-()]", "");
		if (p.startsWith("+86")) {
			p = p.substring(3);
		} else if (p.startsWith("0086")) {
			p = p.substring(4);
		}
		return p;
	}

	/**
	 * "thread_id in ('1','2')" for the conversations; null (every message) for a null list.
	 */
	public static String buildSmsConversWhere(List<SmsConversation> conversations) {
		if (conversations == null) {
			return null;
		}
		if (conversations.isEmpty()) {
			// A clause that matches nothing, so an empty list selects no message, while a null
			// list selects all.
			return " 1=0 ";
		}
		StringBuilder sb = new StringBuilder(" thread_id in ( ");
		for (int i = 0; i < conversations.size(); i++) {
			// Threads 1 and 2 give " thread_id in ( '1','2' ) ".
			sb.append(i == 0 ? "'" : ",'").append(conversations.get(i).getThreadId()).append("'");
		}
		return sb.append(" ) ").toString();
	}

	/**
	 * The time range (either end may be null) and, for a non-empty keyword, "body like ? escape ?"
	 * whose arguments the caller binds; null when nothing applies.
	 */
	public static String buildTimeAndKeywordWhere(Long startTime, Long endTime, String keyword) {
		StringBuilder sb = new StringBuilder();
		if (startTime != null) {
			// Times are written into the text; only the keyword's two arguments are bound. 100,
			// 200 and "a" give " date >= 100 and date <= 200 and body like ? escape ? ".
			sb.append(" date >= ").append(startTime);
		}
		if (endTime != null) {
			sb.append(sb.length() > 0 ? " and" : "").append(" date <= ").append(endTime);
		}
		if (!TextUtils.isEmpty(keyword)) {
			sb.append(sb.length() > 0 ? " and" : "").append(" body like ? escape ? ");
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * The body of a nearsmslist request; null times are left out.
	 */
	public static String buildNearSmsListReq(Long startTime, Long endTime, String keyword, int limit, int offset) {
		JSONObject req = new JSONObject();
		try {
			req.putOpt(SmsProtocol.KEY_STIME, startTime);
			req.putOpt(SmsProtocol.KEY_ETIME, endTime);
			// putOpt leaves a null time out, but the keyword is always sent, as "" when null.
			req.put(SmsProtocol.KEY_KEYWORD, keyword == null ? "" : keyword);
			req.put(SmsProtocol.KEY_LIMIT, limit);
			req.put(SmsProtocol.KEY_OFFSET, offset);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return req.toString();
	}

	/**
	 * What identifies a message on every device: type, date and body (as SmsDaoV2 matches it).
	 */
	public static String getSmsUid(Sms sms) {
		// Equal type, date and body give one uid. A null body becomes "null".
		return sms.getType() + "|" + sms.getDate() + "|" + sms.getBody();
	}

	public static String buildAdlerCrcKey(String uid) {
		byte[] bytes = getBytes(uid);
		// Built from the UTF-8 bytes, so the same uid gives the same key on every device.
		return CrcAdlerUtil.adler32(bytes) + CrcAdlerUtil.crc32(bytes);
	}

	public static byte[] getBytes(String text) {
		try {
			// Every Java platform supports UTF-8, so the wrap is not expected to fire.
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
