package com.lenovo.leos.push;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Vector;

public class PsPushContentToolkit {
	private static String TAG = "PsPushContentToolkit";
	/**
	 * Wait lengths in milliseconds: THREE is 3*60*1000 = 180000 and FIVE is 300000; tryTodo sleeps
	 * THREE before its second pass and FIVE before its third.
	 */
	private static final long TWO = 2*60*1000;
	private static final long THREE = 3*60*1000;
	private static final long FIVE = 5*60*1000;
	
	public static boolean updated = false;

	private static PsPushHttpRequest mRequest = new PsPushHttpRequest(false);

	/**
	 * Holds the response code as a string, the text after a refused token's 5-character prefix, or
	 * PsServerInfo's last error. Every attempt overwrites it, successful ones included, so it only
	 * reflects the latest call on any thread.
	 */
	private static String mErrorCode = null;

	public static class setThread implements Runnable {
		private Context ctx = null;
		private String svrID;
		private boolean onoff;
		private int mType;

		public setThread(Context context, String sid, boolean on_off, int type) {
			ctx = context;
			svrID = sid;
			onoff = on_off;
			mType = type;
		}

		public void run() {
			int login = PsAuthenService.getStatus(ctx);
			if (2 == login) {
				Log.d(TAG, "##################################");
				Log.d(TAG, " ");
				Log.d(TAG, "setPushContentNative");
				Log.d(TAG, " ");
				Log.d(TAG, "##################################");
				if (!setPushContentNative(ctx, svrID, onoff, mType)) {
					PsLogUtil.appendMessage(ctx, TAG, "setPushContent FAILURE for sid: "+svrID+" onoff:"+onoff);
					tryThread thread = new tryThread(ctx);
					new Thread(thread).start();
				} else {
					PsLogUtil.appendMessage(ctx, TAG, "setPushContent SUCCESS for sid: "+svrID+" onoff:"+onoff);
				}
			} else {
				Log.d(TAG, "##################################");
				Log.d(TAG, " ");
				Log.d(TAG,
						"setPushContent: user offline, add todo task");
				Log.d(TAG, " ");
				Log.d(TAG, "##################################");
			}
		}
	}
	
	public static class tryThread implements Runnable {
		private Context ctx = null;

		public tryThread(Context context) {
			ctx = context;
		}

		public void run() {
			int login = PsAuthenService.getStatus(ctx);
			if(2 != login) return;
			else tryTodo(ctx);
			PsLogUtil.appendMessage(ctx, TAG, "******** tryThread END ********");
		}
	}
	
	private synchronized static void tryTodo(Context context) {
		Log.d(TAG, "tryTodo");
		boolean again = false;
		Uri uri = Uri
				.parse("content://com.android.providers.ContentManager/todo");
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Walks the rows by count from the first one. on_off 0 means off and any other
				// value means on; type is passed through unchanged.
				for (int i = 0; i < cursor.getCount(); i++) {
					String sid = cursor.getString(cursor.getColumnIndex("sid"));
					int on_off = cursor.getInt(cursor.getColumnIndex("on_off"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					boolean set;
					if (0 == on_off)
						set = false;
					else
						set = true;
					// For type 1 or 2 a failure queues nothing new and the row stays as it is. For
					// type 0, setPushContentNative queues the missing part itself.
					if (!setPushContentNative(context, sid, set, type)) {
						PsLogUtil.appendMessage(context, TAG, "setPushContent FAILURE for sid: "+sid+" set:"+set);
						Log.d(TAG, "setPushContent: " + sid + " set " + set
								+ " failure again");
						again = true;
					} else {
						PsLogUtil.appendMessage(context, TAG, "setPushContent SUCCESS for sid: "+sid+" set:"+set);
						Log.d(TAG, "setPushContent: " + sid + " set " + set
								+ " Success");
					}
					cursor.moveToNext();
				}

			}
			cursor.close();
		}
		// Second pass; its row handling is the same as the first pass.
		if (again || updated) {
			again = false;
			updated = false;
			Log.d(TAG, "tryTodo sleep THREE minutes");
			PsLogUtil.appendMessage(context, TAG, "tryTodo sleep THREE minutes");
			try {
				Thread.sleep(THREE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "tryTodo the second time wake up");
			cursor = context.getContentResolver().query(uri, null, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						String sid = cursor.getString(cursor
								.getColumnIndex("sid"));
						int on_off = cursor.getInt(cursor
								.getColumnIndex("on_off"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						boolean set;
						if (0 == on_off)
							set = false;
						else
							set = true;
						if (!setPushContentNative(context, sid, set, type)) {
							PsLogUtil.appendMessage(context, TAG, "setPushContent FAILURE for sid: "+sid+" set:"+set);
							Log.d(TAG, "setPushContent: " + sid + " set " + set
									+ " failure again");
							again = true;
						}else {
							PsLogUtil.appendMessage(context, TAG, "setPushContent SUCCESS for sid: "+sid+" set:"+set);
							Log.d(TAG, "setPushContent: " + sid + " set " + set
									+ " Success");
						}
						cursor.moveToNext();
					}

				}
				cursor.close();
			}
		}
		// Third and last pass; failures here are only logged below, and the rows stay in the
		// table.
		if (again || updated) {
			again = false;
			updated = false;
			Log.d(TAG, "tryTodo sleep FIVE minutes");
			PsLogUtil.appendMessage(context, TAG, "tryTodo sleep FIVE minutes");
			try {
				Thread.sleep(FIVE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "tryTodo the third time wake up");
			cursor = context.getContentResolver().query(uri, null, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						String sid = cursor.getString(cursor
								.getColumnIndex("sid"));
						int on_off = cursor.getInt(cursor
								.getColumnIndex("on_off"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						boolean set;
						if (0 == on_off)
							set = false;
						else
							set = true;
						if (!setPushContentNative(context, sid, set, type)) {
							PsLogUtil.appendMessage(context, TAG, "setPushContent FAILURE for sid: "+sid+" set:"+set);
							Log.d(TAG, "setPushContent: " + sid + " set " + set
									+ " failure again");
							again = true;
						}else {
							PsLogUtil.appendMessage(context, TAG, "setPushContent SUCCESS for sid: "+sid+" set:"+set);
							Log.d(TAG, "setPushContent: " + sid + " set " + set
									+ " Success");
						}
						cursor.moveToNext();
					}

				}
				cursor.close();
			}
		}
		if (again || updated)
			Log.d(TAG, "TODO Task is not empty");
	}

	public static void setPushContent(Context context, String sid, boolean onoff) {
		if (ContentManagerApi.addTodo(context, sid, onoff, 0))
		{
			PsLogUtil.appendMessage(context, TAG, "setPushContent addTodo SUCCESS for sid: "+sid+" onoff:"+onoff);
			Log.d(TAG, "setPushContent addTodo SUCCESS for sid: "+sid+" onoff:"+onoff);
		}
		else
		{
			PsLogUtil.appendMessage(context, TAG, "setPushContent addTodo FAILURE for sid: "+sid+" onoff:"+onoff);
			Log.d(TAG, "setPushContent addTodo FAILURE for sid: "+sid+" onoff:"+onoff);
		}
		setThread thread = new setThread(context, sid, onoff, 0);
		new Thread(thread).start();
	}

	/**
	 * Same as the three-argument form with the caller's type: 0 uses both back ends, 1 only
	 * setPushContentToPushBroker, 2 only setPushContentToLPS, and any other value makes
	 * setPushContentNative return false.
	 */
	public static void setPushContent(Context context, String sid,
			boolean onoff, int server) {
		if (ContentManagerApi.addTodo(context, sid, onoff, server))
		{
			PsLogUtil.appendMessage(context, TAG, "setPushContent addTodo SUCCESS for sid: "+sid+" onoff:"+onoff);
			Log.d(TAG, "setPushContent addTodo SUCCESS for sid: "+sid+" onoff:"+onoff);
		}
		else
		{
			PsLogUtil.appendMessage(context, TAG, "setPushContent addTodo FAILURE for sid: "+sid+" onoff:"+onoff);
			Log.d(TAG, "setPushContent addTodo FAILURE for sid: "+sid+" onoff:"+onoff);
		}
		setThread thread = new setThread(context, sid, onoff, server);
		new Thread(thread).start();
	}

	/**
	 * Sends a setpush GET for the sid with a=y or a=n and the service token, and returns true only
	 * on HTTP 200. On 401 it fetches the token again with the refresh flag true, rebuilds the URL
	 * and sends once more. A null address, or a token with the error prefix, fails before any
	 * request is sent.
	 */
	public static boolean setPushContentToPushBroker(Context context,
			String sid, boolean onoff) {
		String mServerUrl = null;
		PsPushHttpReturn ret;
		String url = null;
		String ticket = null;
		mServerUrl = PsServerInfo.queryServerUrl(context, "psb");
		if (null == mServerUrl) {
			Log.d(TAG, "setPushContent:: get LpsServerAddress failure");
			mErrorCode = "ChrisExample";
			return false;
		}

		/*
		 * rebuild the push url
		 */
		ticket = PsAuthenService.getStData(context,
				"pushservice.lps.lenovo.com", false);
		if (null == ticket) {
			Log.e(TAG, "Critical Error, get ticket for pushservice failure");
			return false;
		}
		// A token starting with this 5-character prefix is an error result, and the rest becomes
		// mErrorCode.
		if (ticket.substring(0, 5).equals("USS-0")) {
			Log.d(TAG,
					"setPushContent::getStData failure: " + ticket.substring(5));
			mErrorCode = ticket.substring(5);
			return false;
		}
		if (onoff)
			url = mServerUrl + "pushservice/1.0/setpush?sid=" + sid
					+ "&a=y&lpsst=" + ticket;
		else
			url = mServerUrl + "pushservice/1.0/setpush?sid=" + sid
					+ "&a=n&lpsst=" + ticket;
		Log.d(TAG, url.replace(ticket, "***"));

		/*
		 * send the http query
		 */
		ret = mRequest.executeHttpGet(context, url);
		mErrorCode = String.valueOf(ret.code);
		if (ret.code == 200) {
			return true;
		} else if (ret.code == 401) {
			/*
			 * if the ticket is out of date by the server, try again and create
			 * url again
			 */
			ticket = PsAuthenService.getStData(context,
					"pushservice.lps.lenovo.com", true);
			if (null == ticket) {
				Log.e(TAG, "Critical Error, get ticket for pushservice failure");
				return false;
			}
			if (ticket.substring(0, 5).equals("USS-0")) {
				Log.d(TAG, "setPushContent::getStData failure: "
						+ ticket.substring(5));
				mErrorCode = ticket.substring(5);
				return false;
			}

			if (onoff)
				url = mServerUrl + "pushservice/1.0/setpush?sid=" + sid
						+ "&a=y&lpsst=" + ticket;
			else
				url = mServerUrl + "pushservice/1.0/setpush?sid=" + sid
						+ "&a=n&lpsst=" + ticket;
			ret = mRequest.executeHttpGet(context, url);
			mErrorCode = String.valueOf(ret.code);
			if (ret.code == 200) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries each server URL for the sid in order with a 1.0/set request using p=on or p=off. The
	 * first HTTP 200 stores Onoff as "1" or "0" and returns true. A 401 refreshes the token and
	 * retries the same server once, and that token is kept for the later servers. Example: servers
	 * answering 500 then 200 return true after the second request.
	 */
	public static boolean setPushContentToLPS(Context context, String sid,
			boolean onoff) {
		Vector<String> mServerUrl = null;
		PsPushHttpReturn ret = null;
		String url = null;
		String ticket = null;
		mServerUrl = PsServerInfo.queryServerUrlV(context, sid);
		// Treating an empty list like null guarantees at least one request, so ret is set when the
		// final log reads ret.code.
		if (null == mServerUrl || mServerUrl.size()==0){
			mErrorCode = PsServerInfo.getLastError();
			Log.d(TAG, "setPushContent::queryServerUrl failure: "
					+ mErrorCode);
			return false;
		}

		/*
		 * rebuild the push url
		 */
		ticket = PsAuthenService.getStData(context,
				"pushcontent.lps.lenovo.com", false);
		if (null == ticket) {
			Log.e(TAG, "Critical Error, ticket == null when setPushContent");
			return false;
		}
		if (ticket.substring(0, 5).equals("USS-0")) {
			Log.d(TAG,
					"setPushContent::getStData failure: " + ticket.substring(5));
			mErrorCode = ticket.substring(5);
			return false;
		}
		
		for(int i=0; i<mServerUrl.size(); i++)
		{
			
			if (onoff)
				url = mServerUrl.get(i) + "1.0/set?p=on&lpsst=" + ticket;
			else
				url = mServerUrl.get(i) + "1.0/set?p=off&lpsst=" + ticket;
			Log.d(TAG, url.replace(ticket, "***"));

			/*
			 * send the http query
			 */
			ret = mRequest.executeHttpGet(context, url);
			mErrorCode = String.valueOf(ret.code);
			if (ret.code == 200) {
				if (onoff)
					PsPushConfData.setValue(context, sid, "Onoff", "1");
				else
					PsPushConfData.setValue(context, sid, "Onoff", "0");
				return true;
			} 
			
			if (401 == ret.code) {
				/*
				 * if the ticket is out of date by the server, try again and
				 * create url again
				 */
				ticket = PsAuthenService.getStData(context,
						"pushcontent.lps.lenovo.com", true);
				if (null == ticket) {
					Log.e(TAG, "Critical Error, ticket == null when setPushContent");
					return false;
				}
				if (ticket.substring(0, 5).equals("USS-0")) {
					mErrorCode = ticket.substring(5);
					Log.d(TAG, "setPushContent::getStData failure: "
							+ ticket.substring(5));
					return false;
				}

				if (onoff)
					url = mServerUrl.get(i) + "1.0/set?p=on&lpsst=" + ticket;
				else
					url = mServerUrl.get(i) + "1.0/set?p=off&lpsst=" + ticket;
				ret = mRequest.executeHttpGet(context, url);
				mErrorCode = String.valueOf(ret.code);
				if (ret.code == 200) {
					if (onoff)
						PsPushConfData.setValue(context, sid, "Onoff", "1");
					else
						PsPushConfData.setValue(context, sid, "Onoff", "0");
					return true;
				}
			}
		}
		Log.d(TAG, "setPushContent::server return failure: "
				+ ret.code);
		return false;

	}

	public synchronized static boolean setPushContentNative(Context context,
			String sid, boolean onoff, int type) {
		boolean lenovoStream = false;
		switch (type) {
		case 0:
			if (!setPushContentToPushBroker(context, sid, onoff)) {
				if (onoff) {
					if(ContentManagerApi.addTodo(context, sid, onoff, 0))
						updated=true;
					return false;
				}
				lenovoStream = true;
			}

			// After a broker failure the request is queued again as type 0; if only this step
			// failed, as type 2.
			if (!setPushContentToLPS(context, sid, onoff)) {
				if (lenovoStream)
				{
					if(ContentManagerApi.addTodo(context, sid, onoff, 0))
						updated=true;
				}
				else
				{
					if(ContentManagerApi.addTodo(context, sid, onoff, 2))
						updated=true;
				}
				return false;
			}

			if (lenovoStream) {
				if(ContentManagerApi.addTodo(context, sid, onoff, 1))
					updated=true;
				return false;
			}
			ContentManagerApi.removeTodo(context, sid, onoff);
			ContentManagerApi.setOnOff(context, sid, onoff);
			return true;

		case 1:
			if (setPushContentToPushBroker(context, sid, onoff)) {
				ContentManagerApi.removeTodo(context, sid, onoff);
				ContentManagerApi.setOnOff(context, sid, onoff);
				return true;
			} else {
				return false;
			}

		case 2:
			if (setPushContentToLPS(context, sid, onoff)) {
				ContentManagerApi.removeTodo(context, sid, onoff);
				ContentManagerApi.setOnOff(context, sid, onoff);
				return true;
			} else {
				return false;
			}

		default:
			return false;
		}

	}

	/**
	 * Returns the shared mErrorCode, which another thread's later call may already have
	 * overwritten; it is null until an attempt sets it.
	 */
	public static String getLastError() {
		return mErrorCode;
	}
}
