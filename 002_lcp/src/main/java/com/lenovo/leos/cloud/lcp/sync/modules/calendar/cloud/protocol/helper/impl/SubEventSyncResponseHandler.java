/*
 * Applies server replies for partevent backup and restore to local state and tallies the
 * operations in a TaskResult. Both handlers only walk the reply when its result code is 0;
 * otherwise the result code is returned with counts left at zero. Backup replies save or drop
 * local-to-server id mappings; restore replies update an existing local event when TaskCache knows
 * its server id, otherwise insert it and save the new mapping.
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
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

public class SubEventSyncResponseHandler implements SyncResponseHandler {
	private Context context;
	private CalendarDao dao;
	private Task superTask;
	private String currentUser;
	
	public SubEventSyncResponseHandler(Context context, Task superTask) {
		super();
		this.context = context;
		this.dao = new CalendarDaoImpl(this.context);
		this.superTask = superTask;
		this.currentUser = LSFUtil.getUserName(this.context);
	}
	
	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol response, 
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		final SubEventBackupResponse eventResponse = (SubEventBackupResponse)response;
		tr.result = eventResponse.getResult();
		if(tr.result == 0) {
			eventResponse.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {
				@Override
				public boolean onVisit(Long cid, Long sid, String op) {
					// Any op other than add or update is counted and handled as a delete.
					if("add".equals(op)) {
						tr.opAdd++;
						PrivateDBHelper.setEventSID(context,currentUser, cid, sid);
					} else if("update".equals(op)) {
						tr.opUpdate++;
					} else {
						tr.opDelete++;
						// The mapping is removed by the local id cached for this server id, not by
						// the cid passed in.
						PrivateDBHelper.delEventSID(context,currentUser, TaskCache.getEventCid(sid));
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
		final SubEventRestoreResponse subEventRestoreResponse = (SubEventRestoreResponse)response;
		tr.result = subEventRestoreResponse.getResult();
		if(tr.result == 0) {
			subEventRestoreResponse.tranverseResponse(new MainEventRestoreResponse.EventRestoreVisitor() {
				@Override
				public boolean onVisit(Event event) {
					try {
						Long cid = TaskCache.getEventCid(event.getSid());
						// Only a positive cached local id counts as an existing event; a null or
						// non-positive one leads to an insert.
						if(cid!=null && cid > 0) {
							event.set_id(cid);
							dao.updateEvent(event);
							tr.opUpdate++;
						} else {
							Long _id = dao.insertEvent(event);
							// The insert is counted as an add even when the returned id is
							// negative, but only a non-negative id gets a saved mapping.
							if (_id >= 0L) {
								PrivateDBHelper.setEventSID(context,currentUser,
										_id, event.getSid());
							}
							tr.opAdd++;
						}
					} catch(Exception e) {
						Log.d("SubEventSyncResponseHandler", e.getMessage());
						// A failure on one event marks the whole result as 2 but does not stop the
						// remaining events from being applied.
						tr.result = 2;
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}
}
