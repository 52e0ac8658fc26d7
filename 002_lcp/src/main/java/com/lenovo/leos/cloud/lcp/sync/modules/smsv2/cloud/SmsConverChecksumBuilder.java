package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;
import com.lenovo.leos.push.PsDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds the checksum of the local messages of the chosen conversations (all when none are set):
 * per month and phone the count, the sum of the dates and the dates of the locked messages. For a
 * restore it also fills the cache of message key to locked flag, and picks the conversations by
 * their phone (those of the cloud list have no thread), which the request names to the server.
 */
public class SmsConverChecksumBuilder {

	private final Context context;
	private final SmsDaoV2 dao;
	private List<SmsConversation> conversations;
	private boolean restore;
	private Map<String, Integer> cacheSmsKey2Locks;

	public SmsConverChecksumBuilder(Context context, SmsDaoV2 dao) {
		this.context = context;
		this.dao = dao;
	}

	public void setSmsConversation(List<SmsConversation> conversations) {
		this.conversations = conversations;
	}

	public void setRestore(boolean restore) {
		this.restore = restore;
	}

	public void setCacheSmsKey2Locks(Map<String, Integer> cacheSmsKey2Locks) {
		this.cacheSmsKey2Locks = cacheSmsKey2Locks;
	}

	/**
	 * Stops with UserCancelException when the listener answers false.
	 */
	public ChecksumRequest buildChecksumRequest(final StepProgressListener listener) throws UserCancelException {
		// Made per call, since SimpleDateFormat holds state. It uses the device's time zone, so a
		// message's month depends on that zone; 1700000000000 ms gives "202311" in UTC.
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		// "month|phone" to {count, timesum} and to the dates of its locked messages
		final Map<String, long[]> sums = new TreeMap<String, long[]>();
		final Map<String, List<Long>> locks = new TreeMap<String, List<Long>>();
		// A one-element array, so the anonymous visitor can set the flag that the method reads
		// after the traversal.
		final boolean[] stopped = new boolean[1];
		// Only a restore with a list matches by phone, because conversations of the cloud list
		// have no thread. The traversal then reads every local message and filters here; otherwise
		// the thread clause selects them.
		final Set<String> phones = restore && conversations != null ? new HashSet<String>() : null;
		for (int i = 0; phones != null && i < conversations.size(); i++) {
			phones.add(SmsUtil.formatPhone(conversations.get(i).getAddress()));
		}
		SmsVisitor visitor = new SmsVisitor() {
			@Override
			public boolean onVisit(Sms sms, int cur, int total, int offset) {
				// Filled for every visited message, before the phone filter, so the cache also
				// gets keys of messages outside the chosen phones.
				if (restore && cacheSmsKey2Locks != null) {
					cacheSmsKey2Locks.put(SmsUtil.buildAdlerCrcKey(SmsUtil.getSmsUid(sms)), sms.getLocked());
				}
				String phone = SmsUtil.formatPhone(sms.getAddress());
				// Messages without an address are counted under no key.
				if (!TextUtils.isEmpty(phone) && (phones == null || phones.contains(phone))) {
					// The TreeMap keeps keys sorted by month, then phone, e.g. "202311|10086", so
					// months go out in order.
					String key = df.format(new Date(sms.getDate())) + "|" + phone;
					long[] sum = sums.get(key);
					if (sum == null) {
						sum = new long[2];
						sums.put(key, sum);
						// Every key gets its list here, so the locks.get below and the request
						// loop never see null.
						locks.put(key, new ArrayList<Long>());
					}
					sum[0]++;
					sum[1] += sms.getDate();
					if (sms.getLocked() != 0) {
						locks.get(key).add(sms.getDate());
					}
				}
				// cur counts from zero, so the listener sees 1 to total. A false answer stops
				// after this message, which is already counted.
				if (listener != null && !listener.onStepProgress(cur + 1, total, null)) {
					stopped[0] = true;
				}
				return !stopped[0];
			}
		};
		dao.traverseSms(visitor, phones != null ? null : SmsUtil.buildSmsConversWhere(conversations), null, " date ", -1, 0);
		// Thrown only after the traversal ends. Partial sums are dropped, but the lock cache keeps
		// what was put.
		if (stopped[0]) {
			throw new UserCancelException();
		}
		ChecksumRequest request = new ChecksumRequest(PsDeviceInfo.getDeviceId(context));
		if (phones != null) {
			request.setPhones(phones);
		}
		for (Map.Entry<String, long[]> e : sums.entrySet()) {
			// Split at the first '|' only: the month never holds one, so any '|' stays in the
			// phone.
			String[] monthPhone = e.getKey().split("\\|", 2);
			request.addMonthData(monthPhone[0], monthPhone[1], (int) e.getValue()[0], e.getValue()[1],
					locks.get(e.getKey()));
		}
		return request;
	}
}
