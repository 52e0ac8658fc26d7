/*
 * Runs the photo backup and then the photo restore as one task. It maps the task's progress steps
 * onto a single 0..100 scale, reported to the step listener or, when none was given, to the
 * superclass. Subclasses supply both halves and share the checksum answers, the DAO, the add and
 * diff counters and the sid map.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the photo performers of the two-way sync: the photos go up (step 2), then come down
 * (step 3). Progress goes to the step listener as 0..100: backup 0..50, restore 50..100.
 */
public abstract class BasePhotoSyncPerformer extends CloudTask {
	protected RawContactDao contactDao;
	protected SyncChecksumResponse contactChecksumResponse;
	protected SyncChecksumResponse portraitChecksumResponse;
	protected int localAddCount;
	protected int localDiffCount;
	protected int cloudAddCount;
	protected int cloudDiffCount;
	/** Contact sid to the _id of its photo data row. */
	protected Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();
	private StepProgressListener stepProgressListener;

	public BasePhotoSyncPerformer(Context context, StepProgressListener stepListener,
			SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse portraitChecksumResponse) {
		super(context);
		this.stepProgressListener = stepListener;
		this.contactChecksumResponse = contactChecksumResponse;
		this.portraitChecksumResponse = portraitChecksumResponse;
		this.contactDao = BizFactory.newRawContactDao(context);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		doPortraitBackup();
		// Checking between the halves lets a cancel raised during the backup be seen before the
		// restore starts.
		checkCancelOperation();
		doPortraitRestore();
	}

	protected abstract void doPortraitBackup() throws BusinessException, IOException;

	protected abstract void doPortraitRestore() throws IOException, BusinessException;

	/**
	 * The argument is the fraction of the current step. Example: step 2 at 0.4 reports 20, and
	 * step 3 at 0.4 reports 50 + 20 = 70. Any other step reports nothing.
	 */
	public void notifyStepProgress(float progress) {
		switch (getProgressStep()) {
		case 1:
			notifyProgress(0);
			break;
		case 2:
			notifyProgress((int) (50 * progress));
			break;
		case 3:
			notifyProgress(50 + (int) (50 * progress));
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100);
			break;
		}
	}

	@Override
	protected void notifyProgress(float current) {
		if (stepProgressListener == null) {
			super.notifyProgress(current);
		} else {
			// The value is truncated to an int, against a fixed total of 100.
			stepProgressListener.onStepProgress((int) current, 100, null);
		}
	}

	@Override
	protected void setProgressStep(int progressStep) {
		// Steps only move forward, so an equal or smaller step is ignored. The old step is
		// reported as complete before advancing. For example, moving from 2 to 3 first reports 50.
		if (progressStep > curProgressStep) {
			notifyStepProgress(1.0f);
			curProgressStep = progressStep;
			if (curProgressStep == Integer.MAX_VALUE) {
				// The second call comes after the step changes, so the switch takes the MAX_VALUE
				// case and reports 100.
				notifyStepProgress(1.0f);
			}
		}
	}
}
