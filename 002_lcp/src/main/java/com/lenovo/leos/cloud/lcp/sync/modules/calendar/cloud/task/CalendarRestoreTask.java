/*
 * Restore task with the same three-phase pattern as the backup task, but it uses restore steps and
 * restore responses. Each phase runs doCheckSum, then doAction, then handleResult. A null checksum
 * response skips the phase as success. A null action response gives 1 when the task was cancelled
 * and 0 otherwise. Only the main-event phase copies the add, update and delete counts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.CalendarRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.MainEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.SubEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.io.IOException;

public class CalendarRestoreTask extends AbsCalendarTask {

	private Context context = null;

	public CalendarRestoreTask(TaskID taskID,Context context) {
		super(taskID,context);
		this.context = context;
	}
	
	@Override
	protected void startCalendarTask() throws AuthenticationException, UserCancelException, IOException {
		// currentUser is an inherited field and is passed to each restore step as the username.
		CalendarRestoreStep step1 = new CalendarRestoreStep(this, context,currentUser);
		try{
			EventChecksumResponse checkSumResponse = step1.doCheckSum();
			if(checkSumResponse != null){
				CalendarRestoreResponse restoreResponse = step1.doAction(checkSumResponse);
				if(restoreResponse != null){
					TaskResult res = step1.handleResult(restoreResponse);
					// A nonzero result stops startTask before the main-event phase.
					result = res.result;
				}else{
					// A cancel is reported as 1, so startTask stops before the next phase.
					result = isCancelled() ? 1 : 0;
				}
			}else{
				//无数据跳过
				result = 0;
			}
		}catch(Exception ex){
			rethrowTaskException(ex);
			// Other caught exceptions are only printed, so result is not updated for this phase.
			ex.printStackTrace();
		}
	}

	@Override
	protected void startMainEventTask() throws AuthenticationException, UserCancelException, IOException {
		MainEventRestoreStep restoreStep = new MainEventRestoreStep(this, context,currentUser);
		try{
			EventChecksumResponse checkSumResponse = restoreStep.doCheckSum();
			if(checkSumResponse != null){
				MainEventRestoreResponse restoreResponse = restoreStep.doAction(checkSumResponse);
				if(restoreResponse != null){
					TaskResult res = restoreStep.handleResult(restoreResponse);
					// These counts are what getParams reports. The calendar and sub-event phases
					// leave them unchanged.
					opAddCount = res.opAdd;
					opDeleteCount = res.opDelete;
					opUpdateCount = res.opUpdate;
					result = res.result;
				}else{
					result = isCancelled() ? 1 : 0;
				}
			}else{
				//无数据跳过
				result = 0;
			}
		}catch(Exception ex){
			// Only authentication, cancel and IO exceptions leave this method. Others are printed,
			// and the phase's result keeps its previous value.
			rethrowTaskException(ex);
			ex.printStackTrace();
		}
	}

	@Override
	protected void startSubEventTask() throws AuthenticationException, UserCancelException, IOException {
		SubEventRestoreStep restoreStep = new SubEventRestoreStep(this, context,currentUser);
		try{
			EventChecksumResponse checkSumResponse = restoreStep.doCheckSum();
			if(checkSumResponse != null){
				SubEventRestoreResponse restoreResponse = restoreStep.doAction(checkSumResponse);
				if(restoreResponse != null){
					TaskResult res = restoreStep.handleResult(restoreResponse);
					// As the last phase, this result decides whether the version is saved and the
					// private database persisted.
					result = res.result;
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
