/*
 * Reads the server's answer to a calendar backup or restore and counts the adds, updates and
 * deletes in a TaskResult. It also keeps the per-user id store in line with the server. Only a
 * result code of 0 is walked; any other code is returned with all counts at zero. Each visit
 * returns false once the task is cancelled, which ends the walk.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

/**
 * Applies the server's backup and restore results for calendars, keeping the per-user cid-to-sid
 * map of calendars in sync.
 */
public class CalendarSyncResponseHandler implements SyncResponseHandler {
	private Context context;
	private CalendarDao dao;
	private Task superTask;
	private String currentUser;

	public CalendarSyncResponseHandler(Context context, Task superTask) {
		this.context = context;
		this.dao = new CalendarDaoImpl(context);
		this.superTask = superTask;
		this.currentUser = LSFUtil.getUserName(context);
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol response,
			StepProgressListener stepProgressListener) throws Exception {
		final TaskResult tr = new TaskResult();
		// A response that is not a CalendarBackupResponse throws ClassCastException here.
		CalendarBackupResponse backupResponse = (CalendarBackupResponse) response;
		tr.result = backupResponse.getResult();
		if (tr.result == 0) {
			backupResponse.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {
				@Override
				public boolean onVisit(Long cid, Long sid, String op) {
					if ("add".equals(op)) {
						tr.opAdd++;
						PrivateDBHelper.setCalendarSID(context, currentUser, cid, sid);
					} else if ("update".equals(op)) {
						tr.opUpdate++;
					} else {
						tr.opDelete++;
						// The reply carries the server id, so the local id is looked up from the
						// store before its entry is removed.
						Long local = PrivateDBHelper.getCalendarCID(context, currentUser, sid);
						PrivateDBHelper.delCalendarSID(context, currentUser, local);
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
		CalendarRestoreResponse restoreResponse = (CalendarRestoreResponse) response;
		tr.result = restoreResponse.getResult();
		if (tr.result == 0) {
			restoreResponse.tranverseResponse(new CalendarRestoreResponse.CalendarRestoreVisitor() {
				@Override
				public boolean onVisit(Calendar calendar) {
					try {
						// A known sid updates the existing row in place; an unknown one inserts a
						// new calendar.
						Long cid = PrivateDBHelper.getCalendarCID(context, currentUser, calendar.getSid());
						if (cid != null) {
							calendar.set_id(cid);
							dao.updateCalendar(calendar);
							tr.opUpdate++;
						} else {
							Long id = dao.insertCalendar(calendar);
							// Only a positive row id is mapped, yet the add is counted either way.
							if (id > 0L) {
								PrivateDBHelper.setCalendarSID(context, currentUser, id, calendar.getSid());
							}
							tr.opAdd++;
						}
					} catch (Exception e) {
						// Marks the whole result as 2 but keeps walking, so the other calendars
						// are still applied.
						Log.d("CalendarSyncResponseHandler", String.valueOf(e.getMessage()));
						tr.result = 2;
					}
					return !superTask.isCancelled();
				}
			});
		}
		return tr;
	}
}
