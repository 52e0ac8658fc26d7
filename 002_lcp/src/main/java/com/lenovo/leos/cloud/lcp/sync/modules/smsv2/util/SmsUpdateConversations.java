package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

/**
 * Started after messages were written behind the messaging app's back: tells the conversation
 * lists to reload, so that the new messages show, then stops.
 */
public class SmsUpdateConversations extends Service {

	public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both URIs are notified, because a list may watch either one.
		getContentResolver().notifyChange(CONVERSATIONS_URI, null);
		getContentResolver().notifyChange(Uri.parse("content://sms/conversations"), null);
		// Stops only if no later start came in. Not sticky, so a killed service is not restarted.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
