/*
 * Runs one contact cloud sync pass as a chain of stages: startTask runs the group sub-task, then
 * the contact stage, then the optional photo sub-task. Each later stage runs only while the shared
 * result field is still 0. The contact stage can first post local checksums to the server, then
 * passes the comparison response to the subclass hooks onStartContactTask and onSaveContact. After
 * a successful run, saveStatus takes a snapshot of raw contact versions, caches checksums and
 * persists private contact data. Add, update, delete and merge counters are filled during the run
 * and returned by getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactTask extends CloudTask {
	public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";
	public static final String KEY_RESULT_CLOUD_MERGE = "result_cloud_merge";
	
	public static final String KEY_RESULT_GROUP_ADD = "KEY_RESULT_GROUP_ADD";
    public static final String KEY_RESULT_GROUP_UPDATE = "KEY_RESULT_GROUP_UPDATE";
    public static final String KEY_RESULT_GROUP_DELETE = "KEY_RESULT_GROUP_DELETE";

	private static final String TAG = "ContactTask";

	public static final int OP_TYPE_NO_OPERATE = 0x0;
	public static final int OP_TYPE_NO_CHECKSUM = 0x1;
	public static final int OP_TYPE_CHECKSUM = 0x2;

	protected static final int REQ_CONTACT_PAGE_SIZE = 1000;

	/**
	 * Maps server ids to local contact ids. buildCheckSumRequest adds an entry for each local
	 * checksum with a non-empty sid, and nothing here clears it.
	 */
	protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

	protected RawContactDao contactDao;
	protected GroupDao groupDao;

	protected GroupTask groupTask;
	protected PhotoTask photoTask;
	protected ContactChecksumBuilder checksumBuilder;
	
	/**
	 * Largest batch batchCommit passes to digestDBBatchOperation at once; for example, 320
	 * operations are applied as batches of 150, 150 and 20.
	 */
	protected int dbCommistSize = 150;
	
	protected boolean hasContact = false;
	
	protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;
    /**
     * Number of local checksums the checksum builder reports as mergeable; it is set while
     * building the compare request.
     */
    private int localMergeGroupCount = 0;
    /**
     * Merge count taken from a successful checksum response; it stays 0 when needCheckSum is
     * false.
     */
    private int cloudMergeGroupCount = 0;
    
    /**
     * Wall-clock milliseconds; cost is computed in startTask's finally block, so tracking gets a
     * duration even when a stage throws.
     */
    protected long start;
    protected long cost;

	/**
	 * getGroupTask and getPhotoTask are called here, after super() but before any subclass field
	 * initializers run, so their implementations cannot rely on subclass fields. Both listener
	 * fields are already set at this point, because field initializers run before the constructor
	 * body.
	 */
	public ContactTask(Context context, TaskID taskId) {
		super(taskId, context);
		groupTask = getGroupTask();
		photoTask = getPhotoTask();

		if(groupTask != null) {
			groupTask.setStepProgressListener(onStepProgressListener);
		}
		if(photoTask != null) {
			photoTask.setStepProgressListener(onStepProgressListener);
		}
		
		contactDao = BizFactory.newRawContactDao(mContext);
		groupDao = new GroupDaoImpl(context,getUserName(context));
		checksumBuilder  = new ContactChecksumBuilder(context,this);
		checksumBuilder.setStepProgressListener(checksumStepProgressListener);
	}
	
	/**
	 * Turns the checksum builder's count into a fraction; for example, 30 of 120 contacts reports
	 * 0.25.
	 */
	private StepProgressListener checksumStepProgressListener = new StepProgressListener() {
		@Override
		public boolean onStepProgress(int cur, int total, Bundle params) {
			notifyStepProgress(1.0f*cur/total);
			return true;
		}
	};

	/**
	 * The float is cut to an int before it reaches the smoothing progress driver.
	 */
	@Override
	protected void notifyProgress(float current) {
		smoothProgress.setRealProgress((int)current);
	}
	
	/**
	 * The inner finally records tracking even when a stage throws. waitingForFinish is reached
	 * only on normal completion, and the outer finally always stops the progress driver.
	 */
	@Override
	protected void startTask() throws BusinessException, IOException {
		smoothProgress.start();
		try{
			start = System.currentTimeMillis();
			setProgressStep(1);
			try {
				if(needStart()){
					startSubTask(groupTask,getGroupProgressStauts());
					// Each stage is gated on result still being 0, so a failed or cancelled group
					// stage skips contacts, photos and the status save.
					if(result == 0){
						startContactTask();
					}
					//是否联系人头像同步
					boolean isSyncPhoto = needContactPhotoSync();
					if(result == 0 && isSyncPhoto){
						// The photo sub-task uses the same checksum mode as the contact stage.
						photoTask.setIsChecksum(needCheckSum());
						startSubTask(photoTask, getPhotoProgressStauts());
					}
					if(result == 0){
						asyncSaveStatus();
						// This flag is written only after every stage has left result at 0.
						SettingTools.saveBoolean(mContext, "CONTACT_SYNC_NOTIFY_USER_CHOOSE", true);
					}
				}
			} finally {
				// Integer.MAX_VALUE marks the final step; setProgressStep reports full progress
				// for it.
				setProgressStep(Integer.MAX_VALUE);
				cost = System.currentTimeMillis() - start;
                // Backup runs are tracked with operate type "0" and restore runs with "1". Any
                // other task id type is not tracked. The change count is the sum of adds, deletes
                // and updates.
                if(taskId instanceof TaskID.BackupTaskID){
                    reaperRecord("LCPContact","CONTACT_BACKUP",getUserName(mContext),result,cost,"0",opAddCount+opDeleteCount+opUpdateCount);
                }else if(taskId instanceof TaskID.RestoreTaskID){
                    reaperRecord("LCPContact","CONTACT_RESTORE",getUserName(mContext),result,cost,"1",opAddCount+opDeleteCount+opUpdateCount);
                }
			}
			smoothProgress.waitingForFinish();
		}finally{
			smoothProgress.stop();
		}
	}

	/**
	 * 是否需要联系人头像同步
	 */
	private boolean needContactPhotoSync() {
		// Photos sync by default. Only a Boolean from the resolver can turn them off; any other
		// answer, including null, keeps them on.
		if(problemResolver == null) return true;
		Object resolveObj = problemResolver.resolve(PROBLEM_SYNC_CONTACT_PHOTO, null);
		if(resolveObj instanceof Boolean) {
			return Boolean.valueOf(resolveObj.toString());
		} 
		return true;
	}

	/**
	 * The progress step is set even when the sub-task is null.
	 */
	private void startSubTask(CloudTask task,int state) {
		setProgressStep(state);
		if(task != null) {
			task.start();
			// A null sub-task leaves result unchanged, so the next stage still runs. The sub-task
			// does not see this task's cancel, so a cancel reads as 1 whatever it ended with.
			result = isCancelled() ? 1 : task.getResult();
		}
	}

	/**
	 * Calls saveStatus directly, on the thread running startTask.
	 */
	private void asyncSaveStatus() {
		saveStatus();
	}
	
	private void saveStatus() {
		// Versions are recorded first, then the subclass hook runs, then checksums are cached.
		// persist comes last so that it writes all of these.
		doSnapshotRawContact();
		onSaveStatus();
		
		//任务完成后,缓存当前联系人的checksum值
		saveContactChecksumValue();
		
		PrivateContactData.persist(mContext);
	}
	
	/**
	 * Clears stored versions, then records the version of each raw contact that has a sourceid and
	 * removes that id from a copy of the cloned contact ids. Ids left over lose their stored sid.
	 * For example, if the cloned ids are {5, 7, 9} and only contacts 5 and 9 have a sourceid, the
	 * sid of 7 is deleted.
	 */
	private void doSnapshotRawContact() {
		PrivateContactData.clearRawContactVersion(mContext,getUserName(mContext));
		
		Map<Integer, String> contactMap = PrivateContactData.getClonedContactData(mContext,getUserName(mContext)).keyMap();
		// The keys are copied so that removals do not change the cloned map.
		final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
		
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				if (!TextUtils.isEmpty(contact.sourceid)) {
					PrivateContactData.setRawContactVersion(mContext,contact.cid, contact.version,getUserName(mContext));
					tempCIds.remove(contact.cid);
				}
				return true;
			}
		}, null, null);
		
		for (Integer cid: tempCIds) {
			PrivateContactData.delContactSid(mContext,cid,getUserName(mContext));
		}
	}
	
	/**
	 * 缓存联系人的checksum值
	 */
	protected void saveContactChecksumValue() {
		ContactChangeVerifyChecksumBuilder checksum = new ContactChangeVerifyChecksumBuilder(mContext,this);
		ContactChecksumBuilder.ChecksumResult result = checksum.buidChecksum(false);
		Map<Integer, CheckSumVO> checksumMap = result.allContactChecksumObjectMap;
		PrivateContactData.setContactChecksumMap(mContext,getUserName(mContext),checksumMap);
	}

	/**
	 * Result codes: a null or failed checksum response sets result to -2, or to 3 when the server
	 * result is 2, and stops the stage. A null sync response from the subclass leaves result
	 * unchanged and skips saving. A sync response with result 0 is passed to onSaveContact.
	 */
	private void startContactTask() throws BusinessException, IOException {
		ContactChecksumResponse checksumResponse = null;

		if(needCheckSum()){
			checksumResponse = doContactCompare();
			if(checksumResponse == null) {
				Log.e(TAG,"contact compare error: unparsable response");
				result = -2;
				return;
			}
			if(checksumResponse.getResult() != 0) {
				// A null response from a failed JSON parse in doContactCompare is handled above.
				Log.e(TAG,"contact compare error:"+checksumResponse.getError());
				if(checksumResponse.getResult() == 2){
            	    result = 3;
            	} else {
            	    result = -2;
            	}
				return;
			}
			cloudMergeGroupCount = checksumResponse.getCloudMergeCount();
		}

		CommonSyncResponse syncResponse = onStartContactTask(checksumResponse);
		if(syncResponse == null) {
			return;
		}
		if(syncResponse.getResult() != 0) {
			Log.e(TAG,"contact sync error:"+syncResponse.getError());
			if(syncResponse.getResult() == 2){
        	    result = 3;
        	} else {
        	    result = -2;
        	}
		} else {
			onSaveContact(syncResponse);
		}
	}

	/**
	 * Runs under two progress steps, one while local checksums are built and one while they are
	 * posted. Cancellation is checked between the two, so a cancel during the build stops the
	 * request before it is sent. A reply that fails to parse as JSON returns null.
	 */
	protected ContactChecksumResponse doContactCompare() throws BusinessException, IOException {
		ContactChecksumResponse response = null;

		String requestUrl = "v4/checksum.action?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl,lenovoId,"contact.cloud.lps.lenovo.com");

		setProgressStep(getChecksumDBProgressStatus());
		ContactChecksumRequest requestBody = buildContactChecksumRequest(mContext);
		if(isCancelled()) throw new UserCancelException();
		setProgressStep(getChecksumNETProgressStatus());
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			response = new ContactChecksumResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return response;
	}

	private ContactChecksumRequest buildContactChecksumRequest(Context context) throws UserCancelException {
		ContactChecksumBuilder.ChecksumResult checksumResult = checksumBuilder.buidChecksum();
		// A null mergeable list counts as 0.
		localMergeGroupCount = (checksumResult.canBeMergedContactChecksumList == null) ? 0 : checksumResult.canBeMergedContactChecksumList.size();
		
		return buildCheckSumRequest(context,checksumResult.allContactChecksumObjectMap);
	}

	protected abstract boolean needCheckSum();

	/**
	 * 是否备份某个模块
	 */
	protected abstract boolean needStart();

	protected abstract PhotoTask getPhotoTask();

	protected abstract GroupTask getGroupTask();

	protected abstract int getGroupProgressStauts();
	protected abstract int getPhotoProgressStauts();
	protected abstract int getChecksumDBProgressStatus();
	protected abstract int getChecksumNETProgressStatus();


	/**
	 * Splits the operations into chunks of dbCommistSize. Each chunk is copied into a new
	 * ArrayList, because digestDBBatchOperation clears its argument, and clearing a subList view
	 * would remove items from the source list and shift later indexes. The source list is
	 * therefore cleared only when it fits in a single batch, and in that case it must itself be an
	 * ArrayList.
	 */
	protected void batchCommit(List<ContentProviderOperation> ops){
		int opsLength = ops.size();
		if(opsLength > 0) {
			if(opsLength > dbCommistSize) {
				// For example, 320 operations give times = 2 and mod = 20, so the last 20 go in a
				// final short batch.
				int mod = opsLength % dbCommistSize;
				int times = opsLength / dbCommistSize;
				for(int t = 0; t < times; t++){
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(t*dbCommistSize,(t+1)*dbCommistSize)));
				}
				if(mod > 0){
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(times*dbCommistSize,opsLength)));
				}
			} else {
				digestDBBatchOperation(ops);
			}
		}
	}

	protected abstract CommonSyncResponse onStartContactTask(ContactChecksumResponse checksumResponse) throws BusinessException , IOException;

	protected abstract void onSaveContact(CommonSyncResponse syncResponse)
			throws BusinessException;

	protected abstract void onSaveStatus();

	/**
	 * 根据本地联系人的checksum构建比对请求
	 * @param checksumObjList
	 */
	private ContactChecksumRequest buildCheckSumRequest(Context context, Map<Integer, CheckSumVO> checksumObjList) {

		String deviceId = LSFUtil.getDeviceId(context);
		ContactChecksumRequest request = ContactChecksumRequest.newContactChecksumRequest(deviceId);
		ArrayList<CheckSumVO> vol = new ArrayList<CheckSumVO>(checksumObjList.values());

		// Every checksum is sent, in the map's iteration order. Only entries with a non-empty sid
		// are added to sid2cidMap.
		for(CheckSumVO checksum : vol) {
			request.addContact(checksum.cid, checksum.sid, checksum.alger, checksum.crc);
			if(!TextUtils.isEmpty(checksum.sid)){
				sid2cidMap.put(checksum.sid,checksum.cid);
			}
		}
		return request;
	}

	protected abstract void notifyStepProgress(float percent);

	/**
	 * Forwards only fractions strictly between 0 and 1. Endpoints are dropped because
	 * setProgressStep already reports 1.0 at each step change.
	 */
	private StepProgressListener onStepProgressListener = new StepProgressListener() {
		@Override
		public boolean onStepProgress(int cur, int total, Bundle params) {

			float subProgress = 1.0f*cur/total;
			if(subProgress > 0 && subProgress < 1){
				notifyStepProgress(subProgress);
			}
			return true;
		}
	};

	/**
	 * Shared between the caller and the executor thread started by startVirtualNetWorkTask.
	 */
	private boolean doingNetWork = true;

	/**
	 * Simulates progress while a network call has no real progress: it adds 0.05 each second, so
	 * it reaches the end after about twenty seconds. It stops early when stopVirtualNetWorkTask
	 * clears the flag or the task is cancelled.
	 */
	protected void startVirtualNetWorkTask(){
		doingNetWork = true;
		ConcurrentExecutor.execute(new Runnable() {
			@Override
			public void run() {
				float curProgress = 0;
				while(doingNetWork && !isCancelled()){
					curProgress += 0.05f;
					if(curProgress > 1){
						curProgress = 1;
						break;
					} else {
						notifyStepProgress(curProgress);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * The background loop sees this at its next check, up to one second later.
	 */
	protected void stopVirtualNetWorkTask(){
		doingNetWork = false;
	}
	/**
	 * The list passed in is always cleared, whether or not the batch succeeds. A failed batch is
	 * logged and thrown back, so the task fails instead of losing it.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
		// A null or empty list returns null without touching the content resolver. The cast needs
		// an ArrayList; any other list type fails inside the try and is rethrown as
		// IllegalStateException.
		if(ops != null && ops.size() > 0 ){
			try {
				ContentProviderResult[] result = mContext.getContentResolver().applyBatch("com.android.contacts", (ArrayList<ContentProviderOperation>)ops);
				ops.clear();
				return result;
			} catch (Exception e){
				LogUtil.e(e);
				ops.clear();
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/**
	 * 查询服务端版本号
	 */
	protected Long doFetchServerVersion(){
		try {
			String requestUrl = "v4/version.action";
			LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
			BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl,lenovoId,"contact.cloud.lps.lenovo.com");
			String respString = getForText(roller,false);
			JSONObject response = new JSONObject(respString);
			return response.optLong("version");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1l;
	}

	/**
	 * 查询服务端联系人记录数
	 */
	protected String doFetchServerContactCount(){
		try {
			String requestUrl = "v4/count.action";
			LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
			BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl,lenovoId,"contact.cloud.lps.lenovo.com");

			String respString = getForText(roller,false);
			JSONObject json = new JSONObject(respString);
			int result = json.optInt("result");
			if(result != 0){
				return "";
			}
			return 	json.optString("count");


		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * For example, "v4/checksum.action" becomes "v4/checksum.action?gzip=true" on the contact
	 * server.
	 */
	protected BizURIRoller getURIRoller(String buzzURL) {
		final String requestUrl = buzzURL + "?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl,lenovoId,"contact.cloud.lps.lenovo.com");
		return roller;
	}
	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt("result", result);
		bundle.putInt("countOfAdd", opAddCount);
		bundle.putInt("countOfUpdate", opUpdateCount);
		bundle.putInt("countOfDel", opDeleteCount);
		bundle.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
		bundle.putInt(KEY_RESULT_CLOUD_MERGE, cloudMergeGroupCount);
		return bundle;
	}
	
	@Override
	protected void setProgressStep(int progressStep) {
		notifyStepProgress(1.0f);
		curProgressStep = progressStep;
		if(curProgressStep == Integer.MAX_VALUE) {
			notifyStepProgress(1.0f);
		}
	}
	
	@Override
	protected void reaperRecord(String category,String action,String userName,int result,long cost,String operateType,int changeNum) {
	    ParamMap params = new ParamMap();
	    params.put(1,"userName" , userName);
	    params.put(2,"contactNum" , changeNum+"");
	    params.put(5,"APPTOKEN" , "APP_TOKEN_PLACEHOLDER");
	    TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}

	/**
	 * Key passed to problemResolver to ask whether contact photos should sync.
	 */
	public static final String PROBLEM_SYNC_CONTACT_PHOTO = "problemSyncContactPhoto";
}
