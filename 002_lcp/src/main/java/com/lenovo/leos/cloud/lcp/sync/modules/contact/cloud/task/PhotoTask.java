/*
 * Holds the state a photo backup or restore pass shares: the raw contact DAO, maps from contact
 * sid to raw contact id and to photo row id, counters of adds, updates and deletes, and the
 * network executor. The executor comes from the subclass's getNetTask, which is called inside this
 * constructor, before the subclass's own field initialisers run. cancel flags the task and also
 * aborts the executor's request in flight. Progress from 0 to 1 goes to the step listener as a
 * whole percent of 100.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The photo pass of a contact backup or restore, run as a sub-task of ContactTask.
 */
public abstract class PhotoTask extends CloudTask {

	protected RawContactDao contactDao;
	/** Contact sid to raw contact id. */
	protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
	/** Contact sid to the id of its photo Data row. */
	protected Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();
	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;
	protected PhotoStreamExecutor netTask;

	private boolean checksum = true;
	private StepProgressListener stepProgressListener;

	public PhotoTask(Context context) {
		super(context);
		contactDao = BizFactory.newRawContactDao(mContext);
		netTask = getNetTask();
	}

	protected abstract PhotoStreamExecutor getNetTask();

	public boolean isChecksum() {
		return checksum;
	}

	public void setIsChecksum(boolean checksum) {
		this.checksum = checksum;
	}

	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}

	@Override
	protected void notifyProgress(float current) {
		if (stepProgressListener != null) {
			// The cast truncates, so 0.456 is reported as 45 of 100. Without a listener, progress
			// is dropped.
			stepProgressListener.onStepProgress((int) (current * 100), 100, null);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		if (netTask != null) {
			netTask.cancel();
		}
	}
}
