/*
 * Uploads profile entities to the cloud service and reports progress, result codes and a tracking
 * event for each call. Each upload registers the calling thread's id as a task in a shared cancel
 * map and builds a ProfilesPilotSupport. For every entity it first posts the metadata, then, when
 * the entity has content, sends the content tagged with the returned data id. The caller's
 * listener gets overall progress across entities and sub-progress within one entity. cancel marks
 * a task and switches off its HTTP requests, and notifyFinish always removes the task and switches
 * them back on.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.file.LCPFileAPI;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Here ((ProfilesMetaInfo) entity.getMetaInfo()).getAppKey() corresponds to data_key and
 * ((ProfilesMetaInfo) entity.getMetaInfo()).getCategory() corresponds to data_category.
 */
public final class ProfilesFileAPIImpl<T extends Entity<ProfilesMetaInfo>> implements
		LCPFileAPI<T> {
	private static final String TAG = "ProfilesFileAPIImpl";

	/**
	 * Scale for sub-progress and for the start and end of overall progress; a finished call always
	 * reports 100 of 100.
	 */
	private static final int PROGRESS_HIT_TOTAL = 100;

	/**
	 * Sub-progress reached once the metadata step returns, before any content transfer.
	 */
	private static final int PROGRESS_HIT_METAINFO = 10;

	/**
	 * Maps task id to cancel flag. An entry exists only between initTaskId and cleanTask, and
	 * cancel treats a missing entry as no running task. The map is synchronized so the uploading
	 * thread and the thread calling cancel can both use it.
	 */
	private Map<Long, Boolean> cancelMap = Collections
			.synchronizedMap(new HashMap<Long, Boolean>());

	private LenovoId lenovoId;

	private String realmId;

	protected Context context;

    /**
     * Timing of the most recent upload call, kept on the shared instance and used only for the
     * duration passed to reaperRecord.
     */
    private long start;
    private long cost;

	private static ProfilesFileAPIImpl<Entity<ProfilesMetaInfo>> instance;

	private ProfilesFileAPIImpl(Context context, LenovoId lenovoId,
			String realmId) {
		this.context = context;
		this.lenovoId = lenovoId;
		this.realmId = realmId;
	}

	/**
	 * Creates the single instance on the first call, and later calls return it unchanged, so the
	 * first context passed is the one kept. The config hub is still initialised with every context
	 * passed.
	 */
	@SuppressWarnings("unchecked")
	public static ProfilesFileAPIImpl<Entity<ProfilesMetaInfo>> getInstance(
			Context context) {
		assert context != null;
		LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
		String realmId = "realm.service.example";
		synchronized (ProfilesFileAPIImpl.class) {
			if (instance == null) {
				instance = new ProfilesFileAPIImpl<Entity<ProfilesMetaInfo>>(
						context, lenovoId, realmId);
			}
		}
		return instance;
	}

	/**
	 * Returns the instance only after getInstance(Context) has created it, and otherwise throws.
	 * It locks the same class object as the creating block.
	 */
	public static synchronized ProfilesFileAPIImpl<Entity<ProfilesMetaInfo>> getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					"It's first getIntance, call method: getInstance( Context, String, String )");
		}
		return instance;
	}

	/**
	 * Checks the cancel flag once, before any network work, and expects initTaskId to have
	 * registered the task. A task already cancelled ends with UserCancelException, which upload
	 * turns into code 4.
	 */
	private ProfilesPilotSupport initService(long taskId)
			throws UserCancelException {
		Boolean cancelled = cancelMap.get(taskId);
		if (cancelled) {
			throw new UserCancelException();
		} else {
			return new ProfilesPilotSupport(context, lenovoId, realmId);
		}
	}

	/**
	 * Undoes initTaskId and cancel so the same thread can start a new upload afterwards.
	 */
	private void cleanTask(long taskId) {
		cancelMap.remove(taskId);
		HttpRequestMachine.turnOnRequest(taskId);
	}

	/**
	 * Uploads the entities one after another, stopping at the first failure.
	 */
	@Override
	public int upload(ProgressListener progressListener, List<T> entityList) {
        start = System.currentTimeMillis();
		long taskId = initTaskId();
        int resultCode = 0;
		try {
			notifyStart(progressListener, taskId);
			ProfilesPilotSupport service = initService(taskId);
			notifyProgress(progressListener, 0, PROGRESS_HIT_TOTAL);
			// Stops after the first entity with a nonzero code, so later entities are not sent.
			// Overall progress counts entities: with three entities it reports 0/100, then 1/3,
			// 2/3 and 3/3.
			for (int i = 0; i < entityList.size() && resultCode == 0; i++) {
				T entity = entityList.get(i);
				resultCode = startUploadOnce(progressListener, service, entity);
				notifyProgress(progressListener, i + 1, entityList.size());
			}
		} catch (UserCancelException uce) {
			// Cancellation maps to 4. startUploadOnce gives 0 for success, 1 for server or
			// unexpected errors, 2 for I/O and 3 for authentication.
			resultCode = 4;
		} finally {
			// Runs on every path, so the listener always gets onFinish with the code and the task
			// is always cleared.
			notifyFinish(progressListener, resultCode, taskId);
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPFile", "FILE_UPLOAD", LSFUtil.getUserName(context),
                    resultCode, cost, "3", entityList.size());
		}
		return resultCode;
	}

	/**
	 * The caller receives this id in the onStart Bundle under taskId and passes it to cancel.
	 */
	private synchronized long initTaskId() {
		long taskId = Thread.currentThread().getId();
		cancelMap.put(taskId, false);
		return taskId;
	}

	@Override
	public int upload(ProgressListener progressListener, T entity) {
        start = System.currentTimeMillis();
		long taskId = initTaskId();
        int resultCode = 0;
		try {
			notifyStart(progressListener, taskId);
			ProfilesPilotSupport service = initService(taskId);
			notifyProgress(progressListener, 0, PROGRESS_HIT_TOTAL);
			resultCode = startUploadOnce(progressListener, service, entity);
		} catch (UserCancelException uce) {
			resultCode = 4;
		} finally {
			notifyFinish(progressListener, resultCode, taskId);
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPFile", "FILE_UPLOAD", LSFUtil.getUserName(context),
                    resultCode, cost, "3", 1);
		}

		return resultCode;
	}

	/**
	 * Turns the exceptions of one entity into result codes. Only UserCancelException propagates,
	 * so the enclosing upload ends with 4. An IllegalStateException from the metadata step falls
	 * into the generic branch and yields 1.
	 */
	private int startUploadOnce(ProgressListener progressListener,
			ProfilesPilotSupport profilesPilotSupport, T entity)
			throws UserCancelException {
		int ret = 0;
		try {
			ret = startUpload(profilesPilotSupport, progressListener, entity);
		} catch (UserCancelException e) {
			throw e;
		} catch (IOException e) {
			ret = 2;
            Log.w(TAG, "IOException", e);
		} catch (AuthenticationException e) {
			ret = 3;
            Log.w(TAG, "AuthenticationException", e);
		} catch (ServerRuntimeException e) {
			ret = 1;
			Log.w(TAG, "ServerRuntimeException", e);
		} catch (Exception e) {
			ret = 1;
            Log.w(TAG, "Unexcepted Exception", e);
		}
		return ret;
	}

	private int startUpload(ProfilesPilotSupport profilesPilotSupport,
			ProgressListener progressListener, T entity)
			throws BusinessException, IOException {
		int ret = 0;
		notifySubProgress(progressListener, 0);
		ProfilesMetaInfo metaInfo = entity.getMetaInfo();
		// A zero-length entity uploads metadata only, and have_file tells the server whether
		// content follows.
		boolean hasFile = entity.length() > 0;
		UploadMetaInfoResult uploadMetaInfoResult = profilesPilotSupport
				.uploadMetaInfo(metaInfo, hasFile);
		// Without content, the metadata result is the final result. With content, the transfer
		// result replaces it.
		ret = uploadMetaInfoResult.getResult();
		notifySubProgress(progressListener, PROGRESS_HIT_METAINFO);

		// Content is sent only when the metadata step returned 0. callback_dataId links the
		// content to the created record; for example, data_id 42 is sent as "42".
		if (hasFile && isSuccessuploadMetaInfo(uploadMetaInfoResult)) {
			Map<String, String> callbackdata = new HashMap<String, String>();
			callbackdata.put("callback_dataId",
					String.valueOf(uploadMetaInfoResult.getDataId()));
			ret = profilesPilotSupport.uploadToPilot(entity, callbackdata,
					new AppConfigListenerProxy(progressListener));
		}
		notifySubProgress(progressListener, PROGRESS_HIT_TOTAL);
		return ret;
	}

	@Override
	public synchronized void cancel(long taskId) {
		Boolean isCancel = cancelMap.get(taskId);
		if (isCancel == null) {
			Log.w(TAG,
					"No task is running, to check if code logic wrong , taskId : "
							+ taskId);
		} else {
			cancelMap.put(taskId, true);
			HttpRequestMachine.turnOffRequest(taskId);
		}
	}

	private void notifySubProgress(ProgressListener progressListener,
			int hitCurrent, int hitTotal) {
		progressListener.onSubProgress(hitCurrent, hitTotal, null);
	}

	private void notifySubProgress(ProgressListener progressListener,
			int hitCurrent) {
		notifySubProgress(progressListener, hitCurrent, PROGRESS_HIT_TOTAL);
	}

	private void notifyProgress(ProgressListener progressListener,
			int hitCurrent, int hitTotal) {
		progressListener.onProgress(hitCurrent, hitTotal, null);
	}

	private void notifyStart(ProgressListener progressListener, long taskId) {
		Bundle param = new Bundle();
		param.putLong("taskId", taskId);
		progressListener.onStart(param);
	}

	/**
	 * cleanTask runs in finally, so a listener that throws still leaves the task removed and
	 * requests re-enabled.
	 */
	private void notifyFinish(ProgressListener progressListener,
			int resultCode, long taskId) {
		try {
			notifyProgress(progressListener, PROGRESS_HIT_TOTAL,
					PROGRESS_HIT_TOTAL);
			Bundle param = new Bundle();
			param.putInt("result", resultCode);
			progressListener.onFinish(param);
		} finally {
			cleanTask(taskId);
		}
	}

	/**
	 * A null result counts as failure, which skips the content step.
	 */
	private boolean isSuccessuploadMetaInfo(
			UploadMetaInfoResult uploadMetaInfoResult) {
		if (uploadMetaInfoResult != null
				&& uploadMetaInfoResult.getResult() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Adapts a transfer's callbacks: only onProgress is forwarded, as onSubProgress on the
	 * delegate. Start, sub-progress and finish are dropped because the outer upload reports those
	 * itself. A null delegate is tolerated.
	 */
	public static class AppConfigListenerProxy implements ProgressListener {
		private ProgressListener mDelegateListener;

		public AppConfigListenerProxy(ProgressListener progresslistener) {
			mDelegateListener = progresslistener;
		}

		@Override
		public void onStart(Bundle param) {

		}

		@Override
		public void onProgress(long loadedSize, long totalSize, Bundle param) {
			if (mDelegateListener != null) {
				mDelegateListener.onSubProgress(loadedSize, totalSize, param);
			}
		}

		@Override
		public void onSubProgress(long loadedSize, long totalSize, Bundle param) {

		}

		@Override
		public void onFinish(Bundle param) {

		}

	}

	@Override
	public BatchResult batchUpload(ProgressListener progressListener,
                                   List<T> entityList) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int batchDownload(List<String> identifiers,
			ProgressListener progressListener, BatchResult.BatchDownloadVisitor visitor) {
		throw new UnsupportedOperationException();
	}

    /**
     * Sends one event carrying the result code as text and the elapsed milliseconds narrowed to
     * int, plus the user name and entity count as text.
     */
    protected void reaperRecord(String category, String action, String userName,
                                int result, long cost, String appVersion, int changeNum) {
        ParamMap paramMap = new ParamMap();
        paramMap.put(1, "userName", userName);
        paramMap.put(2, "fileNum", changeNum+"");
        paramMap.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long
                .valueOf(cost).intValue(), paramMap);
    }
}
