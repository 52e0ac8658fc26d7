/*
 * Runs one bookmark sync round as two posts: a checksum post of every local title with its MD5
 * against the saved version, then a sync post built from the server's verdict lists. The local
 * bookmarks are read once into a title-keyed map that both the checksum loop and the upload
 * visitor use, so each uploaded entry is the one whose checksum was sent. Reverts from the sync
 * answer are written through the browser provider by update-or-insert, then the server's deletions
 * remove rows by title. Only after both passes is the new version saved under the per-user key,
 * with progress reported at 10, 40, 70 and 100.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-way sync of the browser's bookmarks, keyed by title. The device sends each title with the MD5
 * of its title and url and the server version of its last sync; the server sorts the titles into
 * c_add/c_diff (sent up as backed), c_del (deleted on the server), s_add/s_diff (asked for as
 * revert and written here) and s_del (deleted here). The sync answer's version is kept for the next
 * round.
 */
public class BookmarkSyncTask extends CloudTask {
	public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	public static final String SID_BOOKMARK = "lcp.bookmark";
	/** Followed by the user's name: each user's server version of the last sync. */
	static final String KEY_SYNC_VERSION = "BOOKMARK_SYNC_VERSION_";
	private static final String REALM = "bookmark.cloud.example";
	/**
	 * The order matters: queryLocalBookmarks reads these columns by index 0 to 4.
	 */
	private static final String[] COLUMNS = { "title", "url", "visits", "date", "favicon" };

	public BookmarkSyncTask(Context context) {
		super(SyncTaskID.BOOKMARK, context);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		long start = System.currentTimeMillis();
		final Map<String, Bookmark> local = queryLocalBookmarks();
		String versionKey = KEY_SYNC_VERSION + getUserName(mContext);
		// -1 is sent when this user has no saved version yet, as on a first sync.
		BookmarkChecksumRequest checksumRequest = new BookmarkChecksumRequest(SettingTools.readInt(mContext, versionKey, -1));
		for (Bookmark bookmark : local.values()) {
			checksumRequest.addData(bookmark.getTitle(), checksum(bookmark));
		}
		notifyProgress(10);
		BookmarkChecksumResponse checksum = new BookmarkChecksumResponse(postForText(roller("bookmark/api/checksum"),
				checksumRequest.toBytes(), false));
		// A non-zero result throws here, before any local row is touched.
		checkResult(checksum.getResult(), checksum.getError());
		// The one cancel check, between the two posts and before any local change.
		checkCancelOperation();
		notifyProgress(40);

		final BookmarkSyncRequest syncRequest = new BookmarkSyncRequest(LSFUtil.getDeviceId(mContext));
		// c_add and c_diff titles come from the checksum list just sent, so each one is expected
		// to be a key of the local map.
		BookmarkChecksumResponse.BookmarkChecksumVisitor upload = new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float percent, String title) {
				syncRequest.addBacked(local.get(title));
			}
		};
		checksum.traverse(BookmarkProtocol.KEY_C_ADD, upload);
		checksum.traverse(BookmarkProtocol.KEY_C_DIFF, upload);
		// Only the title goes up; the full bookmark comes back in the sync answer's revert list.
		BookmarkChecksumResponse.BookmarkChecksumVisitor revert = new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float percent, String title) {
				syncRequest.addRevert(title);
			}
		};
		checksum.traverse(BookmarkProtocol.KEY_S_ADD, revert);
		checksum.traverse(BookmarkProtocol.KEY_S_DIFF, revert);
		checksum.traverse(BookmarkProtocol.KEY_C_DEL, new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float percent, String title) {
				syncRequest.addDelete(title);
			}
		});
		BookmarkSyncResponse sync = new BookmarkSyncResponse(postForText(roller("bookmark/api/sync"), syncRequest.toBytes(), false));
		checkResult(sync.getResult(), sync.getError());
		notifyProgress(70);

		final ContentResolver resolver = mContext.getContentResolver();
		// Update runs first and insert only when no row matched, so a title already present is
		// overwritten rather than duplicated.
		sync.traverseRevert(new BookmarkSyncResponse.BookmarkSyncVisitor() {
			@Override
			public void onVisit(float percent, Bookmark book) {
				ContentValues values = toValues(book);
				if (resolver.update(BOOKMARKS_URI, values, "bookmark=1 and title=?", new String[] { book.getTitle() }) == 0) {
					resolver.insert(BOOKMARKS_URI, values);
				}
			}
		});
		// s_del is read from the checksum answer, not the sync answer, and runs after the reverts
		// are written.
		checksum.traverse(BookmarkProtocol.KEY_S_DEL, new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float percent, String title) {
				resolver.delete(BOOKMARKS_URI, "bookmark=1 and title=?", new String[] { title });
			}
		});
		// Saved last: if anything above throws, the old version stays and the next round compares
		// against it again.
		SettingTools.saveInt(mContext, versionKey, sync.getVersion());
		notifyProgress(100);
		reaperRecord("LCPBookmark", "BOOKMARK_SYNC", getUserName(mContext), local.size(), System.currentTimeMillis() - start, null, result);
	}

	/**
	 * 0 means success; any other code becomes an exception carrying the code and the server's
	 * message.
	 */
	private void checkResult(int serverResult, String error) throws ServerRuntimeException {
		if (serverResult != 0) {
			throw new ServerRuntimeException("bookmark server answered " + serverResult + ": " + error, null);
		}
	}

	private BizURIRoller roller(String path) {
		return new BizURIRoller(LDSUtil.getServer(mContext, SID_BOOKMARK), path, LcpConfigHub.init(mContext).getLenovoId(), REALM);
	}

	/** The browser's bookmarks by title (of two with one title, the later one). */
	private Map<String, Bookmark> queryLocalBookmarks() {
		// LinkedHashMap keeps _id order; a second row with the same title replaces the value but
		// keeps the first row's position.
		Map<String, Bookmark> bookmarks = new LinkedHashMap<String, Bookmark>();
		Cursor cursor = mContext.getContentResolver().query(BOOKMARKS_URI, COLUMNS, "bookmark=1", null, "_id");
		try {
			while (cursor != null && cursor.moveToNext()) {
				Bookmark bookmark = new Bookmark();
				bookmark.setTitle(cursor.getString(0));
				bookmark.setUrl(cursor.getString(1));
				bookmark.setVisits(cursor.getInt(2));
				// The millisecond date travels as text; toValues parses it back.
				bookmark.setDate(String.valueOf(cursor.getLong(3)));
				byte[] favicon = cursor.getBlob(4);
				// A missing favicon becomes an empty string; NO_WRAP keeps the Base64 text free of
				// line breaks.
				bookmark.setFavicon(favicon == null ? "" : Base64.encodeToString(favicon, Base64.NO_WRAP));
				// Rows without a title are dropped, since the title is the map key.
				if (bookmark.getTitle() != null) {
					bookmarks.put(bookmark.getTitle(), bookmark);
				}
			}
		} finally {
			DBUtil.close(cursor);
		}
		return bookmarks;
	}

	private static ContentValues toValues(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("title", bookmark.getTitle());
		values.put("url", bookmark.getUrl());
		values.put("visits", bookmark.getVisits());
		// An empty date string becomes 0; any other value is parsed back from the text written in
		// queryLocalBookmarks.
		values.put("date", bookmark.getDate().length() == 0 ? 0L : Long.parseLong(bookmark.getDate()));
		values.put("favicon", Base64.decode(bookmark.getFavicon(), Base64.NO_WRAP));
		// Marks the row so it matches the bookmark=1 filter used by the query, update and delete.
		values.put("bookmark", 1);
		return values;
	}

	/** MD5 (32 hex digits) of the title and url: what the server compares. */
	static String checksum(Bookmark bookmark) {
		try {
			// The title and url are joined with no separator: title "A" with url "bc" hashes the
			// same text as title "Ab" with url "c"; a null url adds the text null.
			byte[] digest = MessageDigest.getInstance("MD5").digest((bookmark.getTitle() + bookmark.getUrl()).getBytes("UTF-8"));
			// The signum 1 keeps the number positive, and %032x pads leading zeros, so a digest
			// whose first byte is 0x0A still gives 32 digits starting with "0a".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int number, long cost, String reqId, int result) {
		// The cost in milliseconds is cut to int when the event is tracked.
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "bookmarkNum", String.valueOf(number));
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), (int) cost, params);
	}
}
