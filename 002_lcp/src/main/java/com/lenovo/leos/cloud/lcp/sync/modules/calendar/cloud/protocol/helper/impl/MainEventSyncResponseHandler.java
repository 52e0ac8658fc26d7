/*
 * Applies the server's reply for main events. After a backup it records or drops cid-to-sid
 * mappings per op; after a restore it updates or inserts each returned event. Local ids for server
 * ids come from TaskCache, which MainEventChecksumBuilder fills while building its request. Counts
 * go into a TaskResult that is returned even when nothing is applied.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

/**
 * Applies the server's backup and restore results for main events, as SubEventSyncResponseHandler
 * does for sub-events.
 */
public class MainEventSyncResponseHandler implements SyncResponseHandler {
	private Context context;
	private CalendarDao dao;
	private Task superTask;
	private String currentUser;

	public MainEventSyncResponseHandler(Context context, Task superTask) {
		this.context = context;
		this.dao = new CalendarDaoImpl(context);
		this.superTask = superTask;
		this.currentUser = LSFUtil.getUserName(context);
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		// A response that is not a MainEventBackupResponse throws ClassCastException here.
		MainEventBackupResponse eventResponse = (MainEventBackupResponse) response;
		tr.result = eventResponse.getResult();
		// Only result 0 is walked; other codes come back with zero counts.
		if (tr.result == 0) {
			eventResponse.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {
				@Override
				public boolean onVisit(Long cid, Long sid, String op) {
					if ("add".equals(op)) {
						tr.opAdd++;
						PrivateDBHelper.setEventSID(context, currentUser, cid, sid);
					} else if ("update".equals(op)) {
						tr.opUpdate++;
					} else {
						tr.opDelete++;
						// The local id comes from the cache built during the checksum pass, not
						// from the id store.
						PrivateDBHelper.delEventSID(context, currentUser, TaskCache.getEventCid(sid));
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}

	@Override
	public TaskResult handleRestoreResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		MainEventRestoreResponse restoreResponse = (MainEventRestoreResponse) response;
		tr.result = restoreResponse.getResult();
		if (tr.result == 0) {
			restoreResponse.tranverseResponse(new MainEventRestoreResponse.EventRestoreVisitor() {
				@Override
				public boolean onVisit(Event event) {
					try {
						Long cid = TaskCache.getEventCid(event.getSid());
						// A cached positive cid means the event is updated in place. Otherwise it
						// is inserted and, if it gets a positive row id, mapped.
						if (cid != null && cid > 0) {
							event.set_id(cid);
							dao.updateEvent(event);
							tr.opUpdate++;
						} else {
							Long id = dao.insertEvent(event);
							if (id > 0L) {
								PrivateDBHelper.setEventSID(context, currentUser, id, event.getSid());
							}
							// Counted as added even when the insert gave no positive id.
							tr.opAdd++;
						}
					} catch (Exception e) {
						// A failure marks the result as 2, and the walk moves on to the next
						// event.
						Log.d("MainEventSyncResponseHandler", String.valueOf(e.getMessage()));
						tr.result = 2;
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}
}
