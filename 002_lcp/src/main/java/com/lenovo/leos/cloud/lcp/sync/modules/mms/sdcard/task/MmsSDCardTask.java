package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDCardTask;

/**
 * Base of the SD-card MMS tasks: the SMS one's progress steps and analytics, with the MMS dao and
 * counts.
 */
public abstract class MmsSDCardTask extends SmsSDCardTask {

	protected MmsDao mmsDao;

	protected int countOfAdd;

	protected int countOfUpdate;

	public MmsSDCardTask(TaskID taskId, Context context) {
		super(taskId, context);
		// Each task gets its own dao.
		mmsDao = new MmsDaoImpl();
	}
}
