/*
 * Caches one CalendarDatabase in a static field for the whole process, loaded on first use from an
 * app-private file and written back only by persist. Each map accessor first runs checkInit, which
 * loads the file once and swaps in an empty database when the stored user differs. Both maps pair
 * a cid key with an sid value, so lookups by cid are map gets and lookups by sid scan the entries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class PrivateDBHelper {

	private static final String persisitFileName = "calendarDatabase.obj";

	/**
	 * Shared by all callers and replaced whenever another user is passed in, so switching users
	 * between calls discards changes not yet persisted.
	 */
	private static CalendarDatabase db = null;

	private PrivateDBHelper() {
	}

	/**
	 * Returns the live map, not a copy: edits made through it change the cached database and are
	 * saved by the next persist.
	 */
	public static Map<Long, Long> getCalendarData(Context context ,String currentUser) {
		checkInit(context,currentUser);
		return db.tCalendar;
	}

	public static void setCalendarSID(Context context ,String currentUser, Long cid, Long sid) {
		checkInit(context,currentUser);
		db.tCalendar.put(cid, sid);
	}

	public static Long getCalendarSID(Context context ,String currentUser, Long cid) {
		checkInit(context,currentUser);
		return db.tCalendar.get(cid);
	}

	public static void delCalendarSID(Context context ,String currentUser, Long cid) {
		checkInit(context,currentUser);
		db.tCalendar.remove(cid);
	}

	/**
	 * Scans entries in HashMap order and returns the first key whose value equals sid, or null; if
	 * two cids share one sid, which comes back is not fixed. A null sid throws
	 * NullPointerException once any entry exists.
	 */
	public static Long getCalendarCID(Context context ,String currentUser, Long sid) {
		checkInit(context,currentUser);
		Set<Map.Entry<Long, Long>> dataSet = db.tCalendar.entrySet();
		Iterator<Map.Entry<Long, Long>> it = dataSet.iterator();
		Map.Entry<Long, Long> entry = null;
		while (it.hasNext()) {
			entry = it.next();
			if (sid.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static Map<Long, Long> getEventData(Context context ,String currentUser) {
		checkInit(context,currentUser);
		return db.tEvent;
	}

	public static void setEventSID(Context context ,String currentUser, Long cid, Long sid) {
		checkInit(context,currentUser);
		db.tEvent.put(cid, sid);
	}

	public static Long getEventSID(Context context ,String currentUser, Long cid) {
		checkInit(context,currentUser);
		return db.tEvent.get(cid);
	}

	public static void delEventSID(Context context ,String currentUser, Long cid) {
		checkInit(context,currentUser);
		db.tEvent.remove(cid);

	}

	/**
	 * Same linear search as getCalendarCID, over the event map.
	 */
	public static Long getEventCID(Context context ,String currentUser, Long sid) {
		checkInit(context,currentUser);
		Set<Map.Entry<Long, Long>> dataSet = db.tEvent.entrySet();
		Iterator<Map.Entry<Long, Long>> it = dataSet.iterator();
		Map.Entry<Long, Long> entry = null;
		while (it.hasNext()) {
			entry = it.next();
			if (sid.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	private static void checkInit(Context context ,String currentUser) {
		synchronized (PrivateDBHelper.class) {
			if (db == null) {
				init(context ,currentUser);
			}
			// Reached after a load as well, so a stored database that belongs to another user
			// (compared ignoring case, a null or empty user as "default") is dropped and replaced
			// by an empty one. The replacement is not saved until persist runs.
			String user = TextUtils.isEmpty(currentUser) ? CalendarDatabase.DEFAULT_USER_NAME : currentUser;
			if(db == null || db.currentUser == null || !db.currentUser.equalsIgnoreCase(user)){
				db = new CalendarDatabase(currentUser);
			}
				
		}
	}

	/**
	 * Any failure, whether a missing file, a corrupt stream or a class mismatch, leaves db as a
	 * new empty database for currentUser.
	 */
	private static void init(Context context ,String currentUser){
		FileInputStream pfis = null;
		ObjectInputStream ois = null;
		try {
			pfis = context.openFileInput(persisitFileName);
			ois = new ObjectInputStream(pfis);
			db = (CalendarDatabase) ois.readObject();
		} catch (Exception e) {
			db = new CalendarDatabase(currentUser);
		} finally {
			IOUtil.close(pfis);
			IOUtil.close(ois);
		}
	}

	/**
	 * Overwrites the file with the whole cached database, and does nothing before the first
	 * accessor or after clearData. Write errors reach the caller after both streams are closed.
	 */
	public static void persist(Context context) throws Exception {
		if (db == null) {
			return;
		}
		ObjectOutputStream ois = null;
		FileOutputStream pfis = null;

		try {
			pfis = context.openFileOutput(persisitFileName, Context.MODE_PRIVATE);
			ois = new ObjectOutputStream(pfis);
			ois.writeObject(db);
		} finally {
			IOUtil.close(ois);
			IOUtil.close(pfis);
		}
	}
	
	/**
	 * db is reset even if the delete throws, so the next accessor reloads, and with no file init
	 * yields an empty database.
	 */
	public static void clearData(Context context )throws Exception{
		synchronized (PrivateDBHelper.class) {
			try{
				context.deleteFile(persisitFileName);
			}finally{
				db = null ; 
			}
		}
	}
}
