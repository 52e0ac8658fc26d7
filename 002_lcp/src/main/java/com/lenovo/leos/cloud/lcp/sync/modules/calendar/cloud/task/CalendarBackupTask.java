/*
 * Backup task whose three phases follow the same pattern: build the step, run doCheckSum, then
 * doAction on its response, then handleResult. A null checksum response means there is no data,
 * and the phase counts as success. A null action response yields 1 if the task was cancelled and 0
 * otherwise. Authentication, cancel and IO exceptions propagate to startTask.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.CalendarBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.MainEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.SubEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.io.IOException;

public class CalendarBackupTask extends AbsCalendarTask {
	
	private Context context = null;
	
	public CalendarBackupTask(TaskID taskID, Context context) {
		super(taskID,context);
		this.context = context;
	}

	@Override
	protected void startCalendarTask() throws AuthenticationException,UserCancelException, IOException{
		// currentUser is an inherited field and is passed to every step as the username.
		CalendarBackupStep step1 = new CalendarBackupStep(this, context,currentUser);
		try{
			EventChecksumResponse checkSumResponse = step1.doCheckSum();
			if(checkSumResponse != null){
				CalendarBackupResponse backupResponse = step1.doAction(checkSumResponse);

				if(backupResponse != null){
					TaskResult resData = step1.handleResult(backupResponse);
					// A nonzero result here makes startTask skip the main-event and sub-event
					// phases.
					result = resData.result;
				}else{
					// A cancel during the action is reported as 1, which stops the remaining
					// phases.
					result = isCancelled() ? 1 : 0;
				}
			}else{
				//无数据跳过
				result = 0;
			}
		}catch(Exception ex){
			rethrowTaskException(ex);
			// Other exceptions are swallowed, so result keeps whatever value it held before and the next
			// phase may still run.
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void startMainEventTask() throws AuthenticationException,UserCancelException, IOException{
		MainEventBackupStep backupStep = new MainEventBackupStep(this, context,currentUser);
		try{
			EventChecksumResponse checkSumResponse = backupStep.doCheckSum();
			if(checkSumResponse != null){
				MainEventBackupResponse backupResponse = backupStep.doAction(checkSumResponse);
				if(backupResponse != null){
					TaskResult resData = backupStep.handleResult(backupResponse);
					// The counts come only from the main-event phase, so getParams reports only
					// main-event changes.
					opAddCount = resData.opAdd;
					opDeleteCount = resData.opDelete;
					opUpdateCount = resData.opUpdate;
					result = resData.result;
				}else{
					result = isCancelled() ? 1 : 0;
				}
			}else{
				//无数据跳过
				result = 0;
			}
		}catch(Exception ex){
			rethrowTaskException(ex);
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void startSubEventTask() throws AuthenticationException,UserCancelException, IOException{
		SubEventBackupStep backupStep = new SubEventBackupStep(this, context,currentUser);
		try{
			EventChecksumResponse checkSumResponse = backupStep.doCheckSum();
			if(checkSumResponse != null){
				SubEventBackupResponse backupResponse = backupStep.doAction(checkSumResponse);
				if(backupResponse != null){
					TaskResult resData = backupStep.handleResult(backupResponse);
					// This is the last phase, so its result decides whether startTask saves the
					// version and persists the database.
					result = resData.result;
				}else{
					result = isCancelled() ? 1 : 0;
				}
			}else{
				//无数据跳过
				result = 0;
			}
		}catch(Exception ex){
			rethrowTaskException(ex);
			ex.printStackTrace();
		}
	}
}
