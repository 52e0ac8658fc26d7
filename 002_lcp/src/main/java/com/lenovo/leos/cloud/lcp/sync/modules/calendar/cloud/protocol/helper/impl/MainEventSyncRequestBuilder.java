/*
 * Reads the "event" node of a checksum comparison and builds one of two requests. The backup
 * request holds local events to add, change or delete on the server; the restore request holds the
 * server ids to fetch. Matches found on both sides only gain a cid-to-sid entry in the id store.
 * On restore, events marked for deletion are removed locally right away. The visitors share the
 * progress counters with next, so one build has to finish before the next begins.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse.ChecksumVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * Turns the checksum reply for "event" into backup or restore requests, as
 * SubEventSyncRequestBuilder does for sub-events.
 */
public class MainEventSyncRequestBuilder implements SyncRequestBuilder {
	private static final String NODE = MainEventChecksumBuilder.NODE;

	private Context context;
	private CalendarDao dao;
	private Task superTask;
	private String currentUser;
	/**
	 * Counters of the running build; every build resets them before its first traversal.
	 */
	private int total;
	private int cur;

	public MainEventSyncRequestBuilder(Context context, Task task) {
		this.context = context;
		this.dao = new CalendarDaoImpl(context);
		this.superTask = task;
		this.currentUser = LSFUtil.getUserName(context);
	}

	/**
	 * Posts the step, bumps the counter, and tells the traversal to stop once the task is
	 * cancelled.
	 */
	private boolean next(StepProgressListener listener) {
		listener.onStepProgress(cur++, total, null);
		return !superTask.isCancelled();
	}

	@Override
	public BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumResp,
			final StepProgressListener listener) throws Exception {
		final MainEventBackupRequest request = new MainEventBackupRequest(context);
		// Sum of the four categories this build visits. For example, 4 added, 0 duplicate, 1
		// changed and 2 deleted give 7 steps.
		total = checksumResp.getCAddSize(NODE) + checksumResp.getDupSize(NODE)
				+ checksumResp.getCDiffSize(NODE) + checksumResp.getCDeleteSize(NODE);
		cur = 0;
		checksumResp.tranverseCAdd(NODE, new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				try {
					// Read fresh from the store. A row gone since the checksum pass, or a read
					// that throws, is skipped but still counted.
					Event event = dao.queryEventById(cid);
					if (event != null) {
						request.addEvent(event);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return next(listener);
			}
		});
		checksumResp.tranverseDup(NODE, new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// Same content on both sides, so nothing is sent; only the mapping is recorded.
				PrivateDBHelper.setEventSID(context, currentUser, cid, sid);
				return next(listener);
			}
		});
		checksumResp.tranverseCDiff(NODE, new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				try {
					Event event = dao.queryEventById(cid);
					if (event != null) {
						request.modifyEvent(sid, event);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return next(listener);
			}
		});
		checksumResp.tranverseCDelete(NODE, new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				try {
					// A deletion carries only the server id; no local row is read.
					request.deleteEvent(sid);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return next(listener);
			}
		});
		return request;
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResp,
			final StepProgressListener listener) throws Exception {
		final CommonRestoreRequest request = new CommonRestoreRequest();
		total = checksumResp.getSAddSize(NODE) + checksumResp.getDupSize(NODE)
				+ checksumResp.getSDiffSize(NODE) + checksumResp.getSDeleteSize(NODE);
		cur = 0;
		// Added and changed server records are handled alike: their sids are queued for a full
		// fetch.
		ChecksumVisitor fetch = new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				request.addSID(sid);
				return next(listener);
			}
		};
		checksumResp.tranverseSAdd(NODE, fetch);
		checksumResp.tranverseDup(NODE, new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				PrivateDBHelper.setEventSID(context, currentUser, cid, sid);
				return next(listener);
			}
		});
		checksumResp.tranverseSDiff(NODE, fetch);
		checksumResp.tranverseSDelete(NODE, new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// The event is removed locally at build time, before any reply arrives, and its
				// mapping is dropped after it.
				dao.deleteEventById(cid);
				PrivateDBHelper.delEventSID(context, currentUser, cid);
				return next(listener);
			}
		});
		return request;
	}
}
