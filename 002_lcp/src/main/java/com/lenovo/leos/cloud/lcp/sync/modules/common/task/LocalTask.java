/*
 * Base for tasks that work only on the device, with no network. start() sends onStart, runs the
 * subclass's startTask(), maps a caught exception to an integer result, and then always reports
 * progress and the finish. The subclass drives progress through setProgressStep() and
 * notifyProgress(). Cancellation is only a flag that startTask() must poll through
 * checkCancelOperation().
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalTask implements Task {

	protected static final int DEFAULT_PROGRESS_TOTAL = 100;

	protected Context mContext;

	protected TaskID taskId;

	protected int result = 0;

	protected ProblemResolver problemResolver;

	private ProgressListener mProgressListener;

	private boolean cancelled = false;

	protected int progressStep;

	public LocalTask(Context context) {
		this(null, context);
	}

	public LocalTask(TaskID taskId, Context context) {
		this.taskId = taskId;
		mContext = context;
	}

	protected abstract void startTask() throws BusinessException, IOException;

	protected abstract void beforeTask() throws IOException;

	@Override
	public void start() {

		// onStart is sent outside the try, so an exception thrown by the listener here is not
		// mapped to a result and skips the finish callbacks.
		if (mProgressListener != null) {
			mProgressListener.onStart(getParams());
		}

		try {
			startTask();
		} catch (FileNotFoundException e) {
			LogUtil.e(e);
			result = 7;
		} catch (UserCancelException e) {
			LogUtil.w(e);
			result = 1;
		} catch (Exception e) {
			// A failure after cancel() is reported as a cancellation (1), not an error (2).
			result = isCancelled() ? 1 : 2;
			LogUtil.e(e);
		} finally {
			// The finish always comes after a final progress call, but that call reports 0 if the
			// step is still 1.
			notifyProgress(100.0F);
			notifyFinish();
			LogUtil.i(this + ",result:" + result);
		}
	}

	protected abstract void reaperRecord(String task, String source,
			String phone, int number, long size, String reqId, int result);

	protected void setProgressStep(int step) {
		progressStep = step;
	}

	protected int getProgressStep() {
		return progressStep;
	}

	protected boolean isProgressStepPassed(int state) {
		if (getProgressStep() >= state) {
			return true;
		} else
			return false;
	}

	protected void notifyProgress(int current, int total, Bundle bundle) {
		if (mProgressListener != null) {
			mProgressListener.onProgress(current, total, bundle);
		}
	}

	/**
	 * Step 1 forces 0 and step Integer.MAX_VALUE forces 100. Any other step reports current
	 * truncated, so 37.8 at step 3 is sent as 37 of 100.
	 */
	protected void notifyProgress(float current) {
		Bundle bundle = getParams();
		switch (getProgressStep()) {
		case 1:
			notifyProgress(0, DEFAULT_PROGRESS_TOTAL, bundle);
			break;
		case Integer.MAX_VALUE:
			notifyProgress(DEFAULT_PROGRESS_TOTAL, DEFAULT_PROGRESS_TOTAL,
					bundle);
			break;
		default:
			notifyProgress((int) current, DEFAULT_PROGRESS_TOTAL, bundle);
		}
	}

	/**
	 * Carries only the step and the result, with no byte counters.
	 */
	@Override
	public Bundle getParams() {
		Bundle bundle = new Bundle();
		bundle.putInt("progressstate", getProgressStep());
		bundle.putInt("result", result);
		return bundle;
	}

	protected void notifySubProgress(int subCurrent, int subTotal) {

		// The sub-progress bundle is always empty.
		Bundle bundle = new Bundle();
		if (mProgressListener != null) {
			mProgressListener.onSubProgress(subCurrent, subTotal, bundle);
		}
	}

	protected void notifyFinish() {

		Bundle bundle = getParams();
		if (mProgressListener != null) {
			mProgressListener.onFinish(bundle);
		}
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		mProgressListener = progressListener;
	}

	@Override
	public int getResult() {
		return result;
	}

	@Override
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * Only sets the flag. Work stops when startTask() next calls checkCancelOperation().
	 */
	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public TaskID getTaskId() {
		return taskId;
	}

	/**
	 * Unlike the cloud variant, this leaves result unchanged; start() sets it to 1 when it catches
	 * the exception.
	 */
	protected void checkCancelOperation() throws UserCancelException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	@Override
	public void setProblemResolver(ProblemResolver resolver) {
		this.problemResolver = resolver;
	}
}
