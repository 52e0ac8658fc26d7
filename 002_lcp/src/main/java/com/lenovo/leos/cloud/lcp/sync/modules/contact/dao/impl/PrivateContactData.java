/*
 * Keeps one ContactData in a static field, loaded lazily from a serialized file in the app's files
 * directory. It is replaced by a fresh, empty one whenever the requested user differs, ignoring
 * case, from the stored one. Every accessor goes through checkInit, so the file and user checks
 * run on each call, and changes stay in memory until persist writes the whole object back. Because
 * one file serves all users, a user switch drops the other user's state in memory, and the next
 * persist overwrites it on disk.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's private mirror of what the server knows, per user: contact and group server ids,
 * the raw contact versions and checksums of the last sync, and photo adlers. Kept in an app-private
 * file; a change of user (or of the app's files directory) loads that user's copy.
 */
public final class PrivateContactData {

	private static final String persisitFileName = "contactDatabase.obj";

	/**
	 * The cached state and the file it came from; both are replaced only inside checkInit.
	 */
	private static ContactData db = null;
	private static File dbFile = null;

	private PrivateContactData() {
	}

	/** The stored state of one user. */
	public static class ContactData implements Serializable {
		private static final long serialVersionUID = 1L;

		String currentUser;
		HashMap<Integer, String> contactSids = new HashMap<Integer, String>();
		HashMap<Integer, String> groupSids = new HashMap<Integer, String>();
		HashMap<Integer, Integer> versions = new HashMap<Integer, Integer>();
		HashMap<Integer, CheckSumVO> checksums = new HashMap<Integer, CheckSumVO>();
		HashMap<Integer, ContactPortrait> portraits = new HashMap<Integer, ContactPortrait>();

		ContactData(String currentUser) {
			this.currentUser = currentUser;
		}

		/** A copy of the cid to sid map. */
		public Map<Integer, String> keyMap() {
			return new HashMap<Integer, String>(contactSids);
		}
	}

	/**
	 * Reloads when nothing is cached or the files directory has changed, then discards the loaded
	 * state if its user differs. For example, stored user "A" and caller "a" keep the data, while
	 * caller "b" gets an empty ContactData. A loaded copy with a null user also counts as a
	 * mismatch.
	 */
	private static synchronized ContactData checkInit(Context context, String currentUser) {
		File file = new File(context.getFilesDir(), persisitFileName);
		if (db == null || !file.equals(dbFile)) {
			dbFile = file;
			// load gives null for a missing or unreadable file, and the next check turns that into
			// an empty state.
			db = load(file);
		}
		if (db == null || db.currentUser == null || !db.currentUser.equalsIgnoreCase(currentUser)) {
			db = new ContactData(currentUser);
		}
		return db;
	}

	private static ContactData load(File file) {
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// Any failure, such as a stream that no longer deserializes into ContactData, is
			// logged and read as no data.
			return (ContactData) in.readObject();
		} catch (Exception e) {
			LogUtil.w(e);
			return null;
		} finally {
			IOUtil.close(in);
		}
	}

	/** Writes the current user's state; a failure is logged, not thrown. */
	public static synchronized void persist(Context context) {
		// Nothing has been loaded or created yet, so nothing is written and any existing file is
		// left as it is.
		if (db == null) {
			return;
		}
		ObjectOutputStream out = null;
		try {
			// The whole state is written each time, replacing the previous file's contents.
			out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), persisitFileName)));
			out.writeObject(db);
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			IOUtil.close(out);
		}
	}

	public static String getContactSid(Context context, int cid, String user) {
		return checkInit(context, user).contactSids.get(cid);
	}

	public static void setContactSid(Context context, int cid, String sid, String user) {
		checkInit(context, user).contactSids.put(cid, sid);
	}

	/** The local id of a server id, 0 when unknown. */
	public static int getContactCid(Context context, String sid, String user) {
		// A linear scan over every cid to sid entry on each call. If two cids share a sid, the
		// first one met in HashMap order is returned.
		for (Map.Entry<Integer, String> e : checkInit(context, user).contactSids.entrySet()) {
			if (e.getValue() != null && e.getValue().equals(sid)) {
				return e.getKey();
			}
		}
		// 0 doubles as "not found", so callers test for a value above zero.
		return 0;
	}

	public static void delContactSid(Context context, int cid, String user) {
		checkInit(context, user).contactSids.remove(cid);
	}

	public static void delContactCid(Context context, String sid, String user) {
		// Maps the sid back to its cid first, because the map is keyed by cid.
		int cid = getContactCid(context, sid, user);
		if (cid != 0) {
			delContactSid(context, cid, user);
		}
	}

	public static void clearContactSid(Context context, String user) {
		checkInit(context, user).contactSids.clear();
	}

	public static boolean containsContactSid(Context context, String user) {
		return !checkInit(context, user).contactSids.isEmpty();
	}

	public static ContactData getClonedContactData(Context context, String user) {
		return checkInit(context, user);
	}

	public static String getGroupSid(Context context, int groupCid, String user) {
		return checkInit(context, user).groupSids.get(groupCid);
	}

	public static void setGroupSid(Context context, int groupCid, String sid, String user) {
		checkInit(context, user).groupSids.put(groupCid, sid);
	}

	public static void delGroupSid(Context context, int groupCid, String user) {
		checkInit(context, user).groupSids.remove(groupCid);
	}

	public static void clearRawContactVersion(Context context, String user) {
		checkInit(context, user).versions.clear();
	}

	public static void setRawContactVersion(Context context, int cid, int version, String user) {
		checkInit(context, user).versions.put(cid, version);
	}

	/** A copy of the cid to version map of the last sync. */
	public static Map<Integer, Integer> getRawContactVersion(Context context, String user) {
		return new HashMap<Integer, Integer>(checkInit(context, user).versions);
	}

	public static void setContactChecksumMap(Context context, String user, Map<Integer, CheckSumVO> checksums) {
		ContactData data = checkInit(context, user);
		// The stored map is replaced rather than merged; a null argument leaves it empty.
		data.checksums.clear();
		if (checksums != null) {
			data.checksums.putAll(checksums);
		}
	}

	/** A copy of the cid to checksum map of the last sync. */
	public static Map<Integer, CheckSumVO> getContactChecksumMap(Context context, String user) {
		return new HashMap<Integer, CheckSumVO>(checkInit(context, user).checksums);
	}

	public static ContactPortrait getContactPortrait(Context context, int cid, String user) {
		return checkInit(context, user).portraits.get(cid);
	}

	public static void saveContactPortrait(Context context, ContactPortrait portrait, String user) {
		// Keyed by the portrait's own cid, so a later portrait for the same contact replaces the
		// earlier one.
		checkInit(context, user).portraits.put(portrait.cid, portrait);
	}
}
