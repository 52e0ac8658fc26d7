/*
 * Subclasses do the MMS work in startTaskWithSmoothProgress, which startTask wraps between
 * starting and stopping smoothProgress, and any progress reported through notifyProgress reaches
 * smoothProgress as an integer. startCompareMms reads localMmsEntities, which a subclass must fill
 * first, posts their checksum keys to the MMS server and returns the parsed reply. getParams
 * reports the countOfAdd and countOfUpdate kept here, and reaperRecord sends the analytics event.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsConstants;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;
import com.lenovo.leos.push.PsDeviceInfo;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the MMS cloud tasks: the local and chosen messages, the checksum round trip with the MMS
 * server and the analytics record.
 */
public abstract class MmsTaskAdapter extends CloudTask {

	/** Resolver key of the cloud messages the user chose (a List of RequestMmsEntity). */
	public static final String PROBLEM_GET_MMS_SELECTED = "PROBLEM_GET_MMS_SELECTED";

	protected long start;
	protected long cost;
	/**
	 * Reported by getParams under the keys countOfAdd and countOfUpdate.
	 */
	protected int countOfAdd;
	protected int countOfUpdate;
	/**
	 * Filled by getRequestEntityFromResover; stays null until then, or when the resolver gives
	 * back something other than a List.
	 */
	protected List<RequestMmsEntity> selectedMmsEntities;
	/**
	 * Must be set before startCompareMms, which iterates it to build the request.
	 */
	protected List<RequestMmsEntity> localMmsEntities;
	protected MmsDao mmsDao = new MmsDaoImpl();
	protected Map<String, Integer> mmsUid2Id = new HashMap<String, Integer>();

	public MmsTaskAdapter(Context context, TaskID taskId) {
		super(taskId, context);
	}

	public abstract void startTaskWithSmoothProgress() throws UserCancelException, IOException;

	/**
	 * Maps the progress inside the current step to the whole task's.
	 */
	protected abstract void notifySubProgress(float subProgress);

	@Override
	protected void startTask() throws BusinessException, IOException {
		// Started before the work so progress moves while it runs; waitingForFinish runs only when
		// the work returns normally, while stop runs on cancel or error too.
		smoothProgress.start();
		try {
			startTaskWithSmoothProgress();
			smoothProgress.waitingForFinish();
		} finally {
			smoothProgress.stop();
		}
	}

	@Override
	protected void notifyProgress(float current) {
		// The cast truncates toward zero, so 99.7 shows as 99.
		smoothProgress.setRealProgress((int) current);
	}

	@Override
	public android.os.Bundle getParams() {
		android.os.Bundle params = super.getParams();
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
		return params;
	}

	@SuppressWarnings("unchecked")
	protected void getRequestEntityFromResover() {
		// The list's elements are not checked, so a List of another type passes this cast and
		// fails later, where an element is read.
		Object selected = problemResolver.resolve(PROBLEM_GET_MMS_SELECTED, null);
		if (selected instanceof List) {
			selectedMmsEntities = (List<RequestMmsEntity>) selected;
		}
	}

	/**
	 * Sends address, date, type and locked of every local message to the MMS server, which
	 * answers what only it holds (s_add) and what differs (diff). A refused checksum sets result
	 * -2. isBackup tells the direction; this SDK only restores (false).
	 */
	protected ChecksumResponse startCompareMms(boolean isBackup) throws UserCancelException, IOException {
		setProgressStep(101);
		notifySubProgress(0);
		JSONObject request = new JSONObject();
		JSONArray data = new JSONArray();
		try {
			request.put("device_id", PsDeviceInfo.getDeviceId(mContext));
			request.put("pid", "-1");
			// Each local message becomes one entry such as
			// {"address":"123","date":1400000000,"type":1,"locked":0}; only these four fields are
			// sent.
			for (RequestMmsEntity local : localMmsEntities) {
				data.put(new JSONObject().put("address", local.getAddress()).put("date", local.getDate())
						.put("type", local.getType()).put("locked", local.getLocked()));
			}
			request.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		notifySubProgress(1);
		// Cancelling is checked after the request is built and before the network call, which
		// throws UserCancelException.
		checkCancelOperation();
		setProgressStep(102);
		// getBytes with a named charset can throw UnsupportedEncodingException, an IOException, so
		// it leaves through the throws clause.
		String text = postForText(MmsUtil.getMMsUriRoller(mContext, MmsConstants.URL_CHECKSUM),
				request.toString().getBytes("UTF-8"), false);
		notifySubProgress(1);
		ChecksumResponse response = new ChecksumResponse(text);
		// Any non-zero result marks the task failed, but the reply is still returned to the
		// caller.
		if (response.getResult() != 0) {
			result = -2;
		}
		return response;
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "smsNum", String.valueOf(changeNum));
		params.put(3, "isAuto", "0");
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		// The result becomes the label text and cost is narrowed to int; the cost parameter hides
		// the cost field.
		TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result),
				Long.valueOf(cost).intValue(), params);
	}
}
