/*
 * Turns the server's checksum comparison for partevent entries into a backup or a restore request.
 * For backup, client-added events are put into the request, duplicates get their local-to-server
 * id pair saved, changed events are sent as modifications keyed by server id, and client deletions
 * become delete entries. For restore, server-added and server-changed ids are collected for
 * download, duplicates are saved as above, and server deletions remove the local event and its
 * saved mapping at once. Changed and deleted entries find their local id through TaskCache by
 * server id, which SubEventChecksumBuilder fills. The events list and progress counters are shared
 * fields reset by each build call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse.ChecksumVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.util.List;

import org.json.JSONException;

public class SubEventSyncRequestBuilder implements SyncRequestBuilder {

	private Context context;
	private CalendarDao dao;
	/**
	 * Loaded by each build call; getEventById reads it, so it must be set before any visitor that
	 * looks up events runs.
	 */
	private List<Event> events;
	private Task superTask;
	private int total;
	private int cur;
	private String currentUser;
	
	public SubEventSyncRequestBuilder(Context context, Task task) {
		super();
		this.context = context;
		this.dao = new CalendarDaoImpl(this.context);
		this.superTask = task;
		this.currentUser = LSFUtil.getUserName(this.context);
	}
	
	/**
	 * Linear scan by local id, so each lookup costs one pass over all events; a null id or an id
	 * not in the list gives null.
	 */
	private Event getEventById(Long cid) {
		if(cid == null)
			return null;
		for(Event e : events) {
			if(cid.equals(e.get_id()))
				return e;
		}
		return null;
	}

	@Override
	public BaseCalendarProtocol buildBackupRequest(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener) throws Exception {
		final SubEventBackupRequest backupRequest = new SubEventBackupRequest(context);
		int cAddSize = checksumResp.getCAddSize("partevent");
		int dupSize = checksumResp.getDupSize("partevent");
		int cDiffSize = checksumResp.getCDiffSize("partevent");
		int cDelSize = checksumResp.getCDeleteSize("partevent");
		// total is the sum of all four category sizes so one progress counter spans every visit
		// across the four passes.
		total = cAddSize + cDiffSize + cDelSize + dupSize;
		cur = 0;
		events = dao.queryEvents();
		buildBackupCAddOperation(checksumResp, stepProgressListener,
				backupRequest);
		// Duplicates need no upload; only the local-to-server id pair is recorded for the current
		// user.
		buildBackupDupOperation(checksumResp, stepProgressListener);
		buildBackupCDiffOperation(checksumResp, stepProgressListener,
				backupRequest);
		buildBackupCDeleteOperation(checksumResp, stepProgressListener,
				backupRequest);
		return backupRequest;
	}

	private void buildBackupCAddOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final SubEventBackupRequest backupRequest) {
		// Each visitor returns false once the task is cancelled, passing the cancel state back to
		// the traversal.
		checksumResp.tranverseCAdd("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				Event event = getEventById(cid);
				// An event missing from the loaded list is skipped but still counted in progress;
				// a JSON failure on one event is printed and the rest continue.
				if(event != null) {
					try {
						backupRequest.addEvent(event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
	
	private void buildBackupDupOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener) {
		checksumResp.tranverseDup("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				PrivateDBHelper.setEventSID(context,currentUser, cid, sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

	private void buildBackupCDiffOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final SubEventBackupRequest backupRequest) {
		checksumResp.tranverseCDiff("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// The local event is found through TaskCache by server id rather than the cid
				// passed in; if no mapping was cached, getEventById gets null and the event is
				// skipped.
				Event event = getEventById(TaskCache.getEventCid(sid));
				if (event != null) {
					try {
						backupRequest.modifyEvent(sid, event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

	private void buildBackupCDeleteOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final SubEventBackupRequest backupRequest) {
		checksumResp.tranverseCDelete("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				try {
					// Only the server id is needed for a delete; any failure is logged and the
					// pass continues.
					backupRequest.deleteEvent(sid);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener) throws Exception {
		final CommonRestoreRequest restoreRequest = new CommonRestoreRequest();
		int dupSize = checksumResp.getDupSize("partevent");
		int sDiffSize = checksumResp.getSDiffSize("partevent");
		int sDelSize = checksumResp.getSDeleteSize("partevent");
		int sAddSize = checksumResp.getSAddSize("partevent");
		// Restore counts its own four categories, so total and cur here are independent of any
		// earlier backup build.
		total = dupSize + sDiffSize + sDelSize + sAddSize;
		cur = 0;
		events = dao.queryEvents();
		buildRestoreSAddOperation(checksumResp, stepProgressListener,
				restoreRequest);
		buildRestoreDupOperation(checksumResp, stepProgressListener,
				restoreRequest);
		buildRestoreSDiffOperation(checksumResp, stepProgressListener,
				restoreRequest);
		buildRestoreSDeleteOperation(checksumResp, stepProgressListener,
				restoreRequest);
		return restoreRequest;
	}

	private void buildRestoreDupOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseDup("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				PrivateDBHelper.setEventSID(context,currentUser, cid, sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

	private void buildRestoreSDiffOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSDiff("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// Server-changed ids are collected the same way as server-added ones; the response
				// handler later decides between update and insert.
				restoreRequest.addSID(sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

	private void buildRestoreSDeleteOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSDelete("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				// The local id comes from TaskCache by server id, and the same id is used to
				// delete both the calendar row and the saved id mapping.
				Long eventCid = TaskCache.getEventCid(sid);
				dao.deleteEventById(eventCid);
				PrivateDBHelper.delEventSID(context,currentUser, eventCid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}

	private void buildRestoreSAddOperation(
			final EventChecksumResponse checksumResp,
			final StepProgressListener stepProgressListener,
			final CommonRestoreRequest restoreRequest) {
		checksumResp.tranverseSAdd("partevent",new ChecksumVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid) {
				restoreRequest.addSID(sid);
				stepProgressListener.onStepProgress(cur++, total, null);
				return !superTask.isCancelled();
			}
		});
	}
}
