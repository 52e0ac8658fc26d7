/*
 * Runs one contact sync against the cloud service in four stages: count check, checksum, user
 * confirmation, then transfer. validateContactRule compares the cloud and local contact counts.
 * startTask then picks one of three checksum paths from the saved server version and sync rule.
 * Next it asks the problem resolver about large deletions and skips work when nothing differs.
 * Contacts, groups and photos are then synced in that order, each by a performer chosen from the
 * resolver's sync type or the saved CONTACT_SYNC_RULE. The inherited result field is shared by
 * every stage, and any non-zero value stops the chain. Progress flows through setProgressStep and
 * notifyStepProgress into a ProgressMocker, which reports back via onMockProgress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.BasePhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncCloudPerformerForDistinctNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncLocalPerformerForDistinctNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncPerformerForDistinctNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress.ProgressMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the step-progress listener for every performer it creates and as the mock-progress
 * listener for its own ProgressMocker, so all child progress is folded into one percentage scale.
 */
public class ContactSyncTask extends CloudTask implements StepProgressListener,
		ProgressMocker.MockProgressListener {

	/**
	 * The group DAO is scoped to the current user name. The mocker gets this task as its listener,
	 * so its smoothed percentages come back through onMockProgress.
	 */
	public ContactSyncTask(Context context) {
		super(TaskID.SyncTaskID.CONTACT, context);
		this.contactDao = BizFactory.newRawContactDao(mContext);
		this.groupDao = new GroupDaoImpl(mContext, getUserName(mContext));
		progressMocker = new ProgressMocker(mContext, this);
	}
	
	private RawContactDao contactDao;
	private GroupDaoImpl groupDao;
	
	/**
	 * Filled together by loadAllGroup. The group checksum request uses the cid-to-title map to
	 * turn a membership row's numeric group id into a group title.
	 */
	private Map<Integer, String> groupCid2TitleMap = new HashMap<Integer, String>();
	private Map<String, Integer> groupTitle2CidMap = new HashMap<String, Integer>();
	
	/**
	 * Set by whichever checksum path startTask takes. They are later handed to the performers, the
	 * progress mocker and the change checks, so they must be set before any sync stage runs.
	 */
	private SyncChecksumResponse contactChecksumResponse;
	private SyncChecksumResponse groupChecksumRespnse;
	private PhotoChecksumResponse portraitChecksumResponse;
	/**
	 * Holds the contact checksum request and response that the contact performer is built from. It
	 * is also cancelled by cancel().
	 */
	private ContactChecksumPerformer checksumPerformer;



	/**
	 * Read from the count action at the start and again when the task finishes. It is -1 when the
	 * reply has no "count" field.
	 */
	private int cloudContactCount;

	private int localContactCount;
	/**
	 * Becomes true once validation passes and false when the user refuses a large deletion or when
	 * nothing differs. queryLocalCloudContactsNumber refetches both counts only while it is true.
	 */
	private boolean bNeedToBackuped = false;

	/**
	 * Parameter bundles from each performer, merged into getParams so callers see per-stage
	 * details and summed traffic.
	 */
	private Bundle groupBundle;

	private Bundle contactBundle;

	private Bundle photoBundle;
	
	/**
	 * Carries the cloud and local contact counts as strings after the task finishes.
	 */
	private Bundle numberBundle;

	private Bundle contactChecksumBundle;
	
	private ProgressMocker progressMocker;
	/**
	 * Timestamps for debug timing. thinkTime is how long the user took to answer the deletion
	 * prompt, and cost is the total duration sent to tracking, set only when startTask reaches its
	 * end.
	 */
	private long start;

	private long thinkTime;
	private long cost;
	/**
	 * Order matters: counts, then server version, then checksums, then user checks, then contact,
	 * group and photo sync. Each returning branch leaves result as it stands for notifyFinish to
	 * report.
	 */
	@Override
	protected void startTask() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		progressMocker.startProgress();
		// False only when both cloud and local are empty, so there is nothing to sync.
		if(!validateContactRule()){
			return;
		}
		// Cancel checkpoints placed between network stages so a cancel takes effect before the
		// next request.
		checkCancelOperation();
		// The photo choice is read once so that the checksum stage and the sync stage agree on
		// whether photos take part.
		boolean isAutoSyncContactPhoto = needContactPhotoSync();
		bNeedToBackuped = true;
		long fetchVersion = doFetchServerVersion();
		long endFetchVersion = System.currentTimeMillis();
		
		long localVersion = ContactDButil.readLastServerVersion(mContext);
		checkCancelOperation();
		setProgressStep(3);
		// Fast path: the server version matches the last saved one, the previous run left cloud
		// and local counts equal (the fast-check flag), and contact sids are stored for this user.
		// The contact checksum can then be built from the local change log without asking the
		// server.
		if (fetchVersion == localVersion
				&& SettingTools.readBoolean(mContext,
						"CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false)
				&& PrivateContactData.containsContactSid(mContext,
						getUserName(mContext))) {
			checksumWhenCloudNoChange(isAutoSyncContactPhoto);
		} else if (cloudContactCount == 0
				&& localContactCount > 0
				&& CONTACT_RULE_LOCAL == SettingTools.readInt(mContext,
						"CONTACT_SYNC_RULE", CONTACT_RULE_AUTO)) {
			checksumFirstBackupCloudNoData(isAutoSyncContactPhoto);
		} else {
			checksumWhenCloudChange(isAutoSyncContactPhoto);
		}
		
		long endChecksum = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "endChecksum:" + (endChecksum - endFetchVersion));
		
		Log.d("DEBUG_TAG", "start to endChecksum####:" + (endChecksum - start));
		// Many deletions need the user's consent. On refusal result becomes 1, the sync stops and
		// the finish step skips the count refetch.
		if (!checkSyncRule(contactChecksumResponse)) {
			result = 1;
			bNeedToBackuped = false;
			return;
		}
		// Reports whether any contact, group or photo difference exists. The false case ends the
		// task with nothing transferred.
		bNeedToBackuped = checkAndShowMockMessage(isAutoSyncContactPhoto);
		if(!bNeedToBackuped){
			return;
		}
		
		// Explicit restore with an empty cloud, or backup with no local contacts, ends the task
		// here without transfer.
		if(!checkSyncType()){
			return;
		}
		
		long userchoose = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "user choose####:" + (userchoose - endChecksum));
		checkCancelOperation();
		// The mocker needs the checksum responses before it can estimate how long the remaining
		// stages take.
		notifyProgressMockerEstimate();
		syncContact();
		// A non-zero result from the contact performer skips groups and photos, and the same holds
		// after the group stage.
		if (result != 0) {
			return;
		}
		long syncContact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "syncContact####:" + (syncContact - userchoose));
		checkCancelOperation();
		syncGroup(contactChecksumResponse, groupChecksumRespnse);
		if (result != 0) {
			return;
		}
		long syncGroup = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "syncGroup####:" + (syncGroup - syncContact));
		checkCancelOperation();
		// Photos sync only when the user allowed them. portraitChecksumResponse is set on every
		// path that gets here with photos enabled, because each checksum path runs
		// doPortraitChecksum in that case.
		if (isAutoSyncContactPhoto && isPhotoChanged()) {
			syncPhoto(photoCidLengthCache, portraitChecksumResponse);
		}
		long syncPhoto = System.currentTimeMillis();
		
		Log.d("DEBUG_TAG", "syncPhoto####:" + (syncPhoto - syncGroup));
		
		cost = System.currentTimeMillis() - start;
	}
	
	/**
	 * In backup mode, server-side contact deletions also count as a photo change. For example, no
	 * portrait differences with 3 entries in contactSDel gives true. In every other mode only the
	 * portrait response decides.
	 */
	private boolean isPhotoChanged() {
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				List<Long> contactSDel = contactChecksumResponse.getContactSDel();
				if(!portraitChecksumResponse.isPhotoChanged() && contactSDel.size()<=0){
					return false;
				}else{
					return true;
				}
			}
		}
		return portraitChecksumResponse.isPhotoChanged();
	}
	/**
	 * Restore requires cloud contacts and backup requires local ones. Plain sync, or no resolver
	 * answer, passes. Counts are those read by validateContactRule.
	 */
	private boolean checkSyncType() {
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_RESTORE == syncType){
				if(cloudContactCount>0){
					return true;
				}
				return false;
			} else if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				if(localContactCount>0){
					return true;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 传递一些备份信息给ProgressMocker
	 */
	private void notifyProgressMockerEstimate() {
		progressMocker.setContactChecksum(contactChecksumResponse);
		progressMocker.setPortraitChecksum(portraitChecksumResponse);
		progressMocker.estimateProgress();
	}


	/**
	 * Runs tracking, sync date, the count refresh (which also sets the fast-check flag), then
	 * status saving, before the progress bar is closed. The final step jump to Integer.MAX_VALUE
	 * drives the display to 100.
	 */
	@Override
	protected void notifyFinish() {
		reaperFinishRecord();
		recordSyncTime();
		queryLocalCloudContactsNumber();
		asyncSaveStatus();
		progressMocker.endProgress();
		setProgressStep(Integer.MAX_VALUE);
		Log.d("DEBUG_TAG", "++++++++++++++++++TotalTime:"+(System.currentTimeMillis()-start));
		Log.d("DEBUG_TAG", "++++++++++++++++++SyncTime = TotalTime - ThinkTime:"+(System.currentTimeMillis()-start-thinkTime));
		super.notifyFinish();
	}

	/**
	 * The action name follows the resolver's sync type, or is CONTACT_SYNC_AUTO when there is no
	 * answer. The cloud count at that moment is sent as the change number.
	 */
	private void reaperFinishRecord() {
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_RESTORE == syncType){
				reaperRecord("LCPContact", "CONTACT_RESTORE",
						getUserName(mContext), result, cost, "2", cloudContactCount);
			} else if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				reaperRecord("LCPContact", "CONTACT_BACKUP",
						getUserName(mContext), result, cost, "2", cloudContactCount);
			} else{
				reaperRecord("LCPContact", "CONTACT_SYNC",
						getUserName(mContext), result, cost, "2", cloudContactCount);
			}
		} else{
			reaperRecord("LCPContact", "CONTACT_SYNC_AUTO",
					getUserName(mContext), result, cost, "2", cloudContactCount);
		}
	}

	/**
	 * Only successful explicit backups or restores store today's date (yyyy-MM-dd, device locale)
	 * and a flag: true for backup, false for restore. Plain and automatic syncs write nothing
	 * here.
	 */
	private void recordSyncTime() {
		if(result!=0){
			return;
		}
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				SettingTools.saveString(mContext,"CONTACT_SYNC_TIME", dateFormat.format(new Date()));
		        SettingTools.saveBoolean(mContext, "CONTACT_SYNC_TYPE", true);
			} else if(CONTACT_SYNC_TYPE_RESTORE == syncType){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				SettingTools.saveString(mContext,"CONTACT_SYNC_TIME", dateFormat.format(new Date()));
		        SettingTools.saveBoolean(mContext, "CONTACT_SYNC_TYPE", false);
			}
		}
	}

	/**
	 * Checks contacts, then groups, then photos, stopping at the first that has work. When any
	 * does, the progress steps for encryption (8) and gzip (9) are passed through before sync
	 * starts. The return value becomes bNeedToBackuped.
	 */
	private boolean checkAndShowMockMessage(boolean isAutoSyncContactPhoto) throws UserCancelException {
		checkCancelOperation();
		boolean isShowMockEncrpytGzip = false;
		if(isContactChecksumSync(contactChecksumResponse)){//显示加密压缩
			isShowMockEncrpytGzip = true;
		}
		checkCancelOperation();
		if(!isShowMockEncrpytGzip && isGroupChecksumSync(groupChecksumRespnse)){//显示加密压缩
			isShowMockEncrpytGzip = true;
		}
		checkCancelOperation();
		if(isAutoSyncContactPhoto && !isShowMockEncrpytGzip && isProtraitChecksumSync(portraitChecksumResponse)){//显示加密压缩
			isShowMockEncrpytGzip = true;
		}
		checkCancelOperation();
		if (isShowMockEncrpytGzip) {
			mockEncrpyt();
			mockGzip();
		}
		return isShowMockEncrpytGzip;
	}

	/**
	 * Loop flag read by virtualNetWork. startVirtualChecksumTask sets it and
	 * stopVirtualChecksumTask clears it.
	 */
	private boolean doingNetWork = true;

	/**
	 * Start virtual network operation, when checksum
	 */
	private void startVirtualChecksumTask() {
		doingNetWork = true;
		ExecutorService exec = Executors.newFixedThreadPool(1);
		exec.execute(virtualNetWork);
		exec.shutdown();
	}

	private void stopVirtualChecksumTask() {
		doingNetWork = false;
	}

	/**
	 * Fakes steady progress while the fast-path checksum works. It adds 0.05 every 100 ms, so it
	 * covers about 20 ticks (roughly two seconds) and exits once the sum passes 1 without sending
	 * that value. It also ends on cancel or when doingNetWork is cleared.
	 */
	Runnable virtualNetWork = new Runnable() {
		float step = 0.05f;
		@Override
		public void run() {
			float curProgress = 0;
			while (doingNetWork) {
				if(isCancelled()){
					return;//中止任务
				}
				curProgress = curProgress + step;
				
				if (curProgress > 1) {
					curProgress = 1.0f;
					
					break;
				}
				// The fraction is mapped through the current progress step. Steps 3 to 7 are
				// passed during this path, so the ticks land in whichever of those ranges is
				// active.
				notifyStepProgress(curProgress);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

	};

	/**
	 * The contact checksum comes from the local change log through ContactChecksumMocker, not from
	 * the server. The request carries only the locally deleted sids so the performer knows what to
	 * remove. Group and photo checksums are still fetched from the server.
	 */
	private void checksumWhenCloudNoChange(boolean isAutoSyncContactPhoto)
			throws BusinessException, IOException {
		startVirtualChecksumTask();
		long startchecksum = System.currentTimeMillis();
		LocalChange localChange = queryLocalChange();
		contactChecksumResponse = new ContactChecksumMocker().checksum(localChange);
		
		checksumPerformer = new ContactChecksumPerformer(mContext, this);
		SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
		
		for(Long sid : localChange.delList){
			checksumRequest.addContactLocalDeleteSid(sid);
		}
		
		checksumPerformer.setChecksumRequest(checksumRequest);
		checksumPerformer.setChecksumResponse(contactChecksumResponse);
		
		long endcontact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "mock contact checksum:"+(endcontact - startchecksum));
		groupPhotoChecksum(isAutoSyncContactPhoto);
		stopVirtualChecksumTask();
		Log.d("DEBUG_TAG", "mock group photo checksum:"+(System.currentTimeMillis() - endcontact));
	}

	/**
	 * Returns the metadata manager's latest local change set, passing this task as progress
	 * listener.
	 */
	private LocalChange queryLocalChange() {
		ContactMetadataManager metaManager = ContactMetadataManagerImpl.getInstance();
    	LocalChange localChange = metaManager.getLastestLocalChange(mContext, this);
		return localChange;
	}

	/**
	 * Parses {"result":0} into empty contact and group responses, so the error checks pass.
	 * Contact sync type 1 marks a full upload, which isContactChecksumSync treats as work to do.
	 * Only the photo checksum, when enabled, goes to the server.
	 */
	private void checksumFirstBackupCloudNoData(boolean isAutoSyncContactPhoto)
			throws BusinessException, IOException {
		long startchecksum = System.currentTimeMillis();
		try {
			JSONObject respRoot = new JSONObject();
			respRoot.put("result", 0);
			
			contactChecksumResponse = new SyncChecksumResponse(respRoot.toString());
			contactChecksumResponse.setSyncType(1);
			checksumPerformer = new ContactChecksumPerformer(mContext, this);
			SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
			checksumPerformer.setChecksumRequest(checksumRequest);
			checksumPerformer.setChecksumResponse(contactChecksumResponse);
			
			groupChecksumRespnse = new SyncChecksumResponse(respRoot.toString());
			
			if (isAutoSyncContactPhoto) {
				doPortraitChecksum();
				// Result 2 marks a checksum failure, and the exception ends startTask.
				if (isChecksumError(portraitChecksumResponse)) {
					result = 2;
					throw new BusinessException();
				}
			}
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		long endcontact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "checksumFirstBackupCloudNoData checksum:"+(endcontact - startchecksum));
	}

	/**
	 * Full path: the server computes the contact checksum, then group and photo checksums follow.
	 * Any missing or failed response sets result 2 and throws.
	 */
	private void checksumWhenCloudChange(boolean isAutoSyncContactPhoto)
			throws BusinessException, IOException {
		doContactChecksum();
		if (isChecksumError(contactChecksumResponse)) {
			result = 2;
			throw new BusinessException();
		}
		groupPhotoChecksum(isAutoSyncContactPhoto);
	}

	/**
	 * Group checksum first, then the portrait checksum only when photos are enabled, with a cancel
	 * check after each.
	 */
	private void groupPhotoChecksum(boolean isAutoSyncContactPhoto)
			throws IOException, BusinessException, UserCancelException {
		doGroupChecksum();
		if (isChecksumError(groupChecksumRespnse)) {
			result = 2;
			throw new BusinessException();
		}
		checkCancelOperation();
		if (isAutoSyncContactPhoto) {
			doPortraitChecksum();
			if (isChecksumError(portraitChecksumResponse)) {
				result = 2;
				throw new BusinessException();
			}
		}
		checkCancelOperation();
	}

	/**
	 * Photos are included by default when there is no resolver or its answer is not a Boolean.
	 */
	private boolean needContactPhotoSync() {
		if(problemResolver == null){
			return true;
		}
		Object resolveObj = problemResolver.resolve(PROBLEM_SYNC_CONTACT_PHOTO, null);
		if(resolveObj instanceof Boolean){
			return Boolean.valueOf(resolveObj.toString());
		}
		return true;
	}

	/**
	 * Any portrait difference counts as work. cdiff is a collection size, while sadd and sdiff use
	 * length().
	 */
	private boolean isProtraitChecksumSync(
			PhotoChecksumResponse portraitResponse) {
		if(portraitResponse == null){
			return false;
		}
		int cdiff = portraitResponse.getPortraitCDiff().size();
		int sadd = portraitResponse.getPortraitSAdd().length();
		int sdiff = portraitResponse.getPortraitSDiff().length();
		if (cdiff + sadd + sdiff > 0) {
			return true;
		}
		return false;
	}

	private boolean isGroupChecksumSync(
			SyncChecksumResponse groupChecksumRespnse) {
		if(groupChecksumRespnse == null){
			return false;
		}
		int cdiff = groupChecksumRespnse.getGroupCDiff().size();
		int sadd = groupChecksumRespnse.getGroupSAdd().size();
		int sdiff = groupChecksumRespnse.getGroupSDiff().size();
		if (cdiff + sadd + sdiff > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sync type 1 (first upload) counts as work even when every list is empty. Otherwise, any add,
	 * delete or diff on either side counts.
	 */
	private boolean isContactChecksumSync(
			SyncChecksumResponse contactChecksumResponse) {
		if (contactChecksumResponse == null) {
			return false;
		}
		int cadd = contactChecksumResponse.getContactCAdd().size();
		int cdel = contactChecksumResponse.getContactCDel().size();
		int cdiff = contactChecksumResponse.getContactCDiff().size();
		int sadd = contactChecksumResponse.getContactSAdd().size();
		int sdel = contactChecksumResponse.getContactSDel().size();
		int sdiff = contactChecksumResponse.getContactSDiff().size();
		if (contactChecksumResponse.getSyncType() == 1) {
			return true;
		}
		if (cadd + cdel + cdiff + sadd + sdel + sdiff > 0) {
			return true;
		}
		return false;
	}


	/**
	 * Deletions below 20 on both sides pass quietly. For example, 5 local and 19 server deletions
	 * pass, but 20 on either side needs a Boolean true from the resolver. With no resolver, result
	 * becomes 1. Progress is paused while the user decides, and that time is kept in thinkTime.
	 */
	private boolean checkSyncRule(SyncChecksumResponse contactChecksumResponse) {
		int RULE_NEED_ALERT_MIN_CONTACT = 20;
		int cDelCount = contactChecksumResponse.getContactCDel().size();
		int sDelCount = contactChecksumResponse.getContactSDel().size();
		if(cDelCount<RULE_NEED_ALERT_MIN_CONTACT && sDelCount<RULE_NEED_ALERT_MIN_CONTACT){
			return true;
		}
		if(problemResolver == null){
			result = 1;
			return false;
		}
		progressMocker.pauseProgress();
		long thinkStart = System.currentTimeMillis();
		Object bContinue = problemResolver.resolve(PROBLEM_SYNC_RULE_CONTINUE,null);
		thinkTime = System.currentTimeMillis() - thinkStart;
		progressMocker.resumeProgress();
		if(bContinue != null && bContinue instanceof Boolean){
			return (Boolean)bContinue;
		}
		return false;
	}

	/**
	 * A missing response or any non-zero result code counts as an error.
	 */
	private boolean isChecksumError(ContactProtocol contactChecksumResponse) {
		if (contactChecksumResponse == null || contactChecksumResponse.getResult() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * true is continued
	 */
	private boolean validateContactRule() throws IOException, BusinessException {
		long validateStart = System.currentTimeMillis();
		setProgressStep(2);
		notifyStepProgress(0.2f);
		cloudContactCount = doFetchServerContactCount();
		long fetchcount = System.currentTimeMillis();
		notifyStepProgress(0.4f);
		localContactCount = contactDao.queryLocalContactNumber();
		
		
		long fetchLocalCount = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "fetchLocalCount:"+(fetchLocalCount -fetchcount));
		notifyStepProgress(0.6f);
		if (cloudContactCount == 0 && localContactCount <= 0) {
			clearContactPrivateData();
			return false;
		}

		if (cloudContactCount == 0 || localContactCount == 0) {
			clearContactPrivateData();
			//重制已经同步变更版本
			ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
			int syncRule;
			if (localContactCount == 0) {
				syncRule = CONTACT_RULE_CLOUD;
			} else {
				syncRule = CONTACT_RULE_LOCAL;
			}
			SettingTools.saveInt(mContext, "CONTACT_SYNC_RULE",
					syncRule);
		}
		notifyStepProgress(0.8f);
		Log.d("DEBUG_TAG", "validate time:"+(System.currentTimeMillis() - validateStart));
		return true;
	}

	/**
	 * clear the PrivateContactData saved attribute
	 */
	private void clearContactPrivateData() {
		PrivateContactData.clearContactSid(mContext, getUserName(mContext));
		PrivateContactData.clearRawContactVersion(mContext,
				getUserName(mContext));
	}

	@Override
	public void cancel() {
		super.cancel();
		for (CloudTask performer : new CloudTask[] {checksumPerformer, contactPerformer, groupPerformer, photoPerformer}) {
			if (performer != null) {
				performer.cancel();
			}
		}
	}

	/**
	 * The async-compute option reuses the fast-check setting. The bundle and response are read
	 * straight after start().
	 */
	private void doContactChecksum() {
		checksumPerformer = new ContactChecksumPerformer(mContext, this);
		checksumPerformer.setAsyncComputeChecksum(SettingTools.readBoolean(
				mContext,
				"CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false));
		checksumPerformer.start();
		contactChecksumBundle = checksumPerformer.getParams();
		contactChecksumResponse = checksumPerformer.getChecksumResponse();
	}

	/**
	 * Step 4 covers building the request from local data and step 5 the server round trip. An
	 * unparsable reply sets result 2.
	 */
	private void doGroupChecksum() throws IOException, BusinessException {
		setProgressStep(4);
		long groupstart = System.currentTimeMillis();
		SyncChecksumRequest requestBody = buildGroupCheckSumRequest();
		long buildGroupEnd = System.currentTimeMillis(); 
		Log.d("DEBUG_TAG", "buildGroupEnd:"+(buildGroupEnd - groupstart));
		BizURIRoller roller = getURIRoller("v5/checksum.action");
		setProgressStep(5);
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			groupChecksumRespnse = new SyncChecksumResponse(json);
		} catch (JSONException e) {
			result = 2;
			throw new BusinessException(e);
		}
		Log.d("DEBUG_TAG", "group ChecksumResponse:"+(System.currentTimeMillis() - buildGroupEnd));
	}

	/**
	 * The performer's result becomes the task result, which startTask checks before the group
	 * stage.
	 */
	private void syncContact() {
		setProgressStep(10);
		contactPerformer = createContactPerformer(checksumPerformer);
		contactPerformer.start();
		contactBundle = contactPerformer.getParams();
		result = contactPerformer.getResult();
	}

	/**
	 * Same pattern as syncContact, at progress step 11.
	 */
	private void syncGroup(SyncChecksumResponse contactChecksumResponse,
			SyncChecksumResponse groupChecksumRespnse) {
		setProgressStep(11);
		groupPerformer = createGroupPerformer(contactChecksumResponse,
				groupChecksumRespnse);
		groupPerformer.start();
		groupBundle = groupPerformer.getParams();
		result = groupPerformer.getResult();
	}

	GroupV2SyncPerformer groupPerformer;
	/**
	 * Explicit restore or backup picks a one-way performer. Any other answer, or no resolver,
	 * falls back to the rule-based choice.
	 */
	private GroupV2SyncPerformer createGroupPerformer(
			SyncChecksumResponse contactChecksumResponse,
			SyncChecksumResponse groupChecksumRespnse) {
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_RESTORE == syncType){
				return createGroupRestorePerformer(
						contactChecksumResponse, groupChecksumRespnse);
			} else if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				return createGroupBackupPerformer(
						contactChecksumResponse, groupChecksumRespnse);
			} else{
				return createGroupSyncPerformer(
						contactChecksumResponse, groupChecksumRespnse);
			}
		}
		return createGroupSyncPerformer(
				contactChecksumResponse, groupChecksumRespnse);
	}

	
	private GroupV2SyncPerformer createGroupRestorePerformer(
			SyncChecksumResponse contactChecksumResponse,
			SyncChecksumResponse groupChecksumRespnse) {
		return new GroupRestorePerformer(mContext, this,
				contactChecksumResponse, groupChecksumRespnse);
	}

	private GroupV2SyncPerformer createGroupBackupPerformer(
			SyncChecksumResponse contactChecksumResponse,
			SyncChecksumResponse groupChecksumRespnse) {
		return new GroupBackupPerformer(mContext, this,
				contactChecksumResponse, groupChecksumRespnse);
	}

	/**
	 * Rule LOCAL and CLOUD pick one-direction performers, and AUTO or any other value picks the
	 * two-way one.
	 */
	private GroupV2SyncPerformer createGroupSyncPerformer(
			SyncChecksumResponse contactChecksumResponse,
			SyncChecksumResponse groupChecksumRespnse) {
		int syncRule = SettingTools.readInt(mContext,
				"CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		switch (syncRule) {
		case CONTACT_RULE_LOCAL:
			groupPerformer = new GroupV2SyncLocalPerformer(mContext, this,
					contactChecksumResponse, groupChecksumRespnse);
			break;
		case CONTACT_RULE_CLOUD:
			groupPerformer = new GroupV2SyncCloudPerformer(mContext, this,
					contactChecksumResponse, groupChecksumRespnse);
			break;
		default:
			groupPerformer = new GroupV2SyncPerformer(mContext, this,
					contactChecksumResponse, groupChecksumRespnse);
			break;
		}
		return groupPerformer;
	}

	/**
	 * Sends the last saved server version along with every synced contact's group titles, keyed by
	 * sid.
	 */
	private SyncChecksumRequest buildGroupCheckSumRequest() {
		SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
		checksumRequest.checkInitContactGroupReq();
		checksumRequest.setVersion(ContactDButil.readLastServerVersion(mContext));
		Map<String, List<String>> groupSid2TitlesMap = findAllContactGroupReq();
		checksumRequest.addGroupByAllGroupsMap(groupSid2TitlesMap);
		return checksumRequest;
	}

	/**
	 * Scans group-membership rows whose data1 holds the group id. loadAllGroup must run first so
	 * ids can be turned into titles. Contacts without a stored sid and non-numeric ids are
	 * skipped. For example, sid s1 in groups 3 and 7 titled Family and Work gives s1 mapped to
	 * [Family, Work].
	 */
	private Map<String, List<String>> findAllContactGroupReq() {
		String where = "mimetype = ? and data1 is not null ";
		String[] whereArg = { "vnd.android.cursor.item/group_membership" };
		loadAllGroup();
		final Map<String, List<String>> allContactGroupReq = new HashMap<String, List<String>>();
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				buildGroupCheckSum(data);
				// Step progress is the visited row count over the total, e.g. row index 9 of 20
				// reports 0.5.
				notifyStepProgress((cur + 1) * 1.0f / total);
				return true;
			}

			private void buildGroupCheckSum(Data data) {
				String sid = PrivateContactData.getContactSid(mContext,
						data.rawContactId, getUserName(mContext));
				if (TextUtils.isEmpty(sid)) {
					return;
				}
				putSidAndGroup(allContactGroupReq, data, sid);
			}

			private void putSidAndGroup(
					final Map<String, List<String>> allContactGroupReq,
					Data data, String sid) {
				String groupId = data.data1;
				if (TextUtils.isEmpty(groupId) || !TextUtils.isDigitsOnly(groupId)) {
					return;
				}
				
				Integer cid = Integer.valueOf(groupId);
				String title = groupCid2TitleMap.get(cid);
				List<String> titlesBySid = allContactGroupReq.get(sid);
				if (titlesBySid == null) {
					titlesBySid = new ArrayList<String>();
				}
				titlesBySid.add(title);
				allContactGroupReq.put(sid, titlesBySid);
			}
		}, where, whereArg, null);
		return allContactGroupReq;
	}

	/**
	 * Fills both group maps from every local group. The visitor returns false once the task is
	 * cancelled so the walk can stop.
	 */
	private void loadAllGroup() {
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group group, int cur, int total) {
				groupCid2TitleMap.put(group.cid, group.title);
				groupTitle2CidMap.put(group.title, group.cid);
				return !isCancelled();
			}
		});

	}

	ContactSyncPerformer contactPerformer;
	BasePhotoSyncPerformer photoPerformer;
	/**
	 * Same selection as the group performer: the resolver's sync type first, then the saved rule.
	 */
	private ContactSyncPerformer createContactPerformer(ContactChecksumPerformer checksumPerformer) {
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_RESTORE == syncType){
				return createContactRestorePerformer(checksumPerformer);
			} else if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				return createContactBackupPerformer(checksumPerformer);
			} else{
				return createContactSyncPerformer(checksumPerformer);
			}
		}
		return createContactSyncPerformer(checksumPerformer);
	}

	private ContactSyncPerformer createContactRestorePerformer(ContactChecksumPerformer checksumPerformer) {
		return new ContactRestorePerformer(mContext, this, checksumPerformer);
	}

	private ContactSyncPerformer createContactBackupPerformer(ContactChecksumPerformer checksumPerformer) {
		return new ContactBackupPerformer(mContext, this, checksumPerformer);
	}

	/**
	 * The chosen performer is also kept in the field, so cancel() can reach it.
	 */
	private ContactSyncPerformer createContactSyncPerformer(ContactChecksumPerformer checksumPerformer) {
		int syncRule = SettingTools.readInt(mContext,
				"CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		switch (syncRule) {
		case CONTACT_RULE_LOCAL:
			contactPerformer = new ContactSyncLocalPerformer(mContext,
					this, checksumPerformer);
			break;
		case CONTACT_RULE_CLOUD:
			contactPerformer = new  ContactSyncCloudPerformer(mContext,
					this, checksumPerformer);
			break;
		default:
			contactPerformer = new  ContactSyncPerformer(mContext, this,
					checksumPerformer);
			break;
		}
		return contactPerformer;
	}

	/**
	 * Progress step 12. The photo cache from the checksum stage tells the performer each contact's
	 * local and server checksums.
	 */
	private void syncPhoto(PhotoSyncCache photoCache,
			PhotoChecksumResponse portraitResponse) throws BusinessException,
			IOException {
		setProgressStep(12);
		photoPerformer = createPhotoPerformer(photoCache,
				portraitResponse);
		photoPerformer.start();
		photoBundle = photoPerformer.getParams();
		result = photoPerformer.getResult();
	}

	private BasePhotoSyncPerformer createPhotoPerformer(
			PhotoSyncCache photoCache, PhotoChecksumResponse portraitResponse) {
		if(problemResolver != null && problemResolver.resolve(PROBLEM_SYNC_TYPE, null)!= null){
			int syncType = (Integer)problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
			if(CONTACT_SYNC_TYPE_RESTORE == syncType){
				return createPhotoRestorePerformer(
						photoCache, portraitResponse);
			} else if(CONTACT_SYNC_TYPE_BACKUP == syncType){
				return createPhotoBackupPerformer(
						photoCache, portraitResponse);
			} else{
				return createPhotoSyncPerformer(
						photoCache, portraitResponse);
			}
		}
		return createPhotoSyncPerformer(
				photoCache, portraitResponse);
	}

	private BasePhotoSyncPerformer createPhotoRestorePerformer(PhotoSyncCache photoCache,
			PhotoChecksumResponse portraitResponse) {
		return new PhotoRestorePerformer(mContext, this,
				photoCache, portraitResponse);
	}

	/**
	 * Unlike the other photo performers, the backup one also gets the contact checksum response,
	 * matching isPhotoChanged, which treats server deletions as photo work in backup mode.
	 */
	private BasePhotoSyncPerformer createPhotoBackupPerformer(PhotoSyncCache photoCache,
			PhotoChecksumResponse portraitResponse) {
		return new PhotoBackupPerformer(mContext, this,
				photoCache, portraitResponse, contactChecksumResponse);
	}

	private BasePhotoSyncPerformer createPhotoSyncPerformer(PhotoSyncCache photoCache,
			PhotoChecksumResponse portraitResponse) {
		int syncRule = SettingTools.readInt(mContext,
				"CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		switch (syncRule) {
		case CONTACT_RULE_LOCAL:
			photoPerformer = new PhotoSyncLocalPerformerForDistinctNfs(mContext, this,
					photoCache, portraitResponse);
			break;
		case CONTACT_RULE_CLOUD:
			photoPerformer = new  PhotoSyncCloudPerformerForDistinctNfs(mContext, this,
					photoCache, portraitResponse);
			break;
		default:
			photoPerformer = new  PhotoSyncPerformerForDistinctNfs(mContext, this,
					photoCache, portraitResponse);
			break;
		}
		return photoPerformer;
	}
	/**
	 * After a real sync both counts are read again. A failed cloud fetch is logged and the earlier
	 * count kept. Equal counts enable the fast path for the next run.
	 */
	private void queryLocalCloudContactsNumber() {
		if(bNeedToBackuped){
			try {
				cloudContactCount = doFetchServerContactCount();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
			localContactCount = contactDao.queryLocalContactNumber();
		}
		// fast local check is only allowed while cloud and local counts match
		if (cloudContactCount != localContactCount) {
			SettingTools.saveBoolean(mContext,
					"CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
		} else {
			SettingTools.saveBoolean(mContext,
					"CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true);
		}
		numberBundle = new Bundle();
		numberBundle.putString("cloud_number", String.valueOf(cloudContactCount));
		numberBundle.putString("local_number", String.valueOf(localContactCount));
	}

	/**
	 * The resolver is told before saving begins. Task type 2, the default, saves on this thread.
	 * Any other type saves on a new thread, so notifyFinish continues at once and the END notice
	 * marks completion.
	 */
	private void asyncSaveStatus() {
		if(problemResolver!= null){
			problemResolver.resolve(PROBLEM_SYNC_CONTACT_SAVE_STATUS_BEGIN, null);
		}
		int taskType = SettingTools.readInt(mContext, "CONTACT_SYNC_TASK_TYPE", 2);
		if(taskType != 2){
			saveStatusInBackground();
		} else{
			saveStatus();
		}
	}

	private void saveStatusInBackground() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				saveStatus();
			}
		}).start();
	}

	/**
	 * Success snapshots versions, resets the rule to AUTO, clears the user-choice flag and stores
	 * version and checksums. The local change set and private data are refreshed on every run.
	 * Exceptions are logged and not rethrown.
	 */
	private void saveStatus() {
		try {
			if (result == 0) {
				doSnapshotRawContact();
				SettingTools.saveInt(mContext,
						"CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
				SettingTools.saveBoolean(mContext, "CONTACT_SYNC_NOTIFY_USER_CHOOSE", false);
				saveLastestSyncInfo();
				saveContactChecksumValue();
			}
			ContactMetadataManagerImpl.getInstance().queryLocalChangeByVersion(mContext, this);
			PrivateContactData.persist(mContext);

			if(problemResolver!= null){
				problemResolver.resolve(PROBLEM_SYNC_CONTACT_SAVE_STATUS_END, null);
			}

			if(contactChecksumResponse!=null){
				LogUtil.i(contactChecksumResponse.toString());
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
	}

	/**
	 * Replaces stored raw-contact versions with those of non-deleted contacts that have a source
	 * id, so later runs can tell which contacts changed.
	 */
	private void doSnapshotRawContact() {
		PrivateContactData.clearRawContactVersion(mContext,
				getUserName(mContext));

		Map<Integer, String> contactMap = PrivateContactData
				.getClonedContactData(mContext, getUserName(mContext))
				.keyMap();
		final Set<Integer> tempCIds = new HashSet<Integer>(
				contactMap.keySet());
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				if (!TextUtils.isEmpty(contact.sourceid)) {
					PrivateContactData
					.setRawContactVersion(mContext,
							contact.cid,
							contact.version,
							getUserName(mContext));
					tempCIds.remove(contact.cid);
				}
				return true;
			}

		}, "deleted = 0", null);
	}


	/**
	 * Stores the user name and the current server version. optLong yields 0 for a missing version,
	 * and only positive values are written, so a failed or empty reply keeps the old value.
	 */
	private void saveLastestSyncInfo() {
		SettingTools.saveString(mContext,
				"CONTACT_LAST_SYNC_USER", getUserName(mContext));
		try {
			Long version = doFetchServerVersion();
			if (version > 0) {
				ContactDButil.writeLastServerVersion(mContext, version);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * save contact checksum value
	 */
	protected void saveContactChecksumValue() {
		ContactChangeVerifyChecksumBuilder checksum = new ContactChangeVerifyChecksumBuilder(
				mContext,this);
		
		ContactChecksumBuilder.ChecksumResult result = checksum.buidChecksum();
		
		Map<Integer, CheckSumVO> checksumMap = result.allContactChecksumObjectMap;
		PrivateContactData.setContactChecksumMap(mContext,
				getUserName(mContext), checksumMap);
	}

	/**
	 * Step 6 covers building the portrait request and step 7 the server round trip. An unparsable
	 * reply sets result 2.
	 */
	private void doPortraitChecksum() throws IOException, BusinessException {
		
		setProgressStep(6);
		long groupstart = System.currentTimeMillis();
		PhotoChecksumRequest requestBody = buildPortraitCheckSumRequest();
		long buildPortraitEnd = System.currentTimeMillis(); 
		Log.d("DEBUG_TAG", "buildPortraitEnd:"+(buildPortraitEnd - groupstart));
		BizURIRoller roller = getURIRoller("v5/photo/checksum.action");
		setProgressStep(7);
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			portraitChecksumResponse = new PhotoChecksumResponse(json);
		} catch (JSONException e) {
			result = 2;
			throw new BusinessException(e);
		}
		Log.d("DEBUG_TAG", "portrait ChecksumResponse:"+(System.currentTimeMillis() - buildPortraitEnd));
	}

	/**
	 * Two passes. First, photo rows are collected with their raw contact ids joined by commas.
	 * Then those raw contacts are loaded in one query. For example, ids 5 and 9 give ",5,9",
	 * trimmed to "5,9" and queried as "_id in (5,9)". With no photo rows the request goes out with
	 * only its version set.
	 */
	private PhotoChecksumRequest buildPortraitCheckSumRequest() throws IOException {
		PhotoChecksumRequest checksumRequest = new PhotoChecksumRequest();
		checksumRequest.checkInitPortraitReq();
		checksumRequest.checkInitContactGroupReq();
		checksumRequest.setVersion(ContactDButil.readLastServerVersion(mContext));
		String where = "mimetype = ? and data15 is not null ";

		String[] whereArg = {
				"vnd.android.cursor.item/photo"
		};

		final Map<Integer, RawContact> rawContactMap = new HashMap<Integer, RawContact>();
		final List<Data> portraitDataList = new ArrayList<Data>();

		final StringBuilder portraitContactIdBuilder = new StringBuilder();
		long start = System.currentTimeMillis();
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				portraitContactIdBuilder.append(",").append(data.rawContactId);
				portraitDataList.add(data);
				return true;
			}

		}, where, whereArg, null);
		long endQueryPortrait = System.currentTimeMillis(); 
		Log.d("DEBUG_TAG", "query contact protrait :"+(endQueryPortrait - start));
		if (portraitContactIdBuilder.length() > 0) {
			portraitContactIdBuilder.deleteCharAt(0);
			contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
				@Override
				public boolean onVisit(RawContact contact, int cur, int total) {
					rawContactMap.put(contact.cid, contact);
					return true;
				}

			}, "_id in (" + portraitContactIdBuilder.toString()	+ ")", null);
			long endQueryRawContact = System.currentTimeMillis();
			Log.d("DEBUG_TAG", "query endQueryRawContact :"+(endQueryRawContact - endQueryPortrait));
			int cur = 0;
			int total = portraitDataList.size();
			for (Data data : portraitDataList) {
				buildPortraitCheckSum(checksumRequest, data, rawContactMap);
				// Row-based step progress, e.g. after the 2nd of 4 photos it reports 0.5.
				notifyStepProgress((cur + 1) * 1.0f / total);
				cur++;
			}
			long endBuild = System.currentTimeMillis();
			Log.d("DEBUG_TAG", "query endBuild :"+(endBuild - endQueryRawContact));
			return checksumRequest;
		} else {
			return checksumRequest;
		}
		
		
	}
	/**
	 * Filled by addPortraitSyncCache while the portrait request is built, then handed to the photo
	 * performer.
	 */
	private PhotoSyncCache photoCidLengthCache = new PhotoSyncCache();

	/**
	 * Progress step ids. setProgressStep only moves forward through them, and notifyStepProgress
	 * maps each to its share of the overall percentage.
	 */
	public final static int ONGOING_BEGIN_SYNC = 2;
	public final static int ONGOING_C_SYNC_CHECKSUM = 3;
	public final static int ONGOING_G_SYNC_CHECK_LOCAL = 4;
	public final static int ONGOING_G_SYNC_CHECK_SERVER = 5;
	public final static int ONGOING_P_SYNC_CHECK_LOCAL = 6;
	public final static int ONGOING_P_SYNC_CHECK_SERVER = 7;
	
	public final static int ONGOING_SYNC_ENCRPYT = 8;
	
	public final static int ONGOING_SYNC_GZIP = 9;
	public final static int ONGOING_C_SYNC = 10;
	public final static int ONGOING_GROUP_SYNC = 11;
	public final static int ONGOING_P_SYNC = 12;

	/**
	 * The client value is the Adler-32 of the stored photo bytes. When the cached portrait has the
	 * same client value, its server value is reused. Otherwise the full photo stream is
	 * checksummed (or the client value is reused when there is no stream), and the pair is saved
	 * for next time. Contacts without a sid are reported by raw contact id.
	 */
	private void buildPortraitCheckSum(PhotoChecksumRequest checksumRequest,
			Data data, Map<Integer, RawContact> rawContactMap) throws IOException {
		String sid = PrivateContactData.getContactSid(mContext, data.rawContactId,
				getUserName(mContext));
		RawContact rawcontact = rawContactMap.get(data.rawContactId);
		byte[] b = data.data15;
		if (b != null && b.length > 0 && rawcontact != null) {
			int cid = data.rawContactId;
			String clientAdler = String.valueOf(CrcAdlerUtil.computeAdler32(b));
			String serverAdler = null;
			ContactPortrait portrait = PrivateContactData.getContactPortrait(
					mContext, data.rawContactId, getUserName(mContext));
			if (portrait != null && clientAdler.equals(portrait.clientAdler)) {
				serverAdler = portrait.serverAdler;
			} else {
				Log.d("DEBUG_TAG", "invoke ContactPhotoProxy.getContactPhotoLength");
				InputStream portraitInputStream = ContactPhotoProxy.openContactPhotoInputStream(mContext, rawcontact.contactId);

				if(portraitInputStream!=null){
					serverAdler = String.valueOf(CrcAdlerUtil.computeAdler32(portraitInputStream));
				}else{
					serverAdler = clientAdler;
				}
				ContactPortrait cportrait = ContactPortrait.build(cid,
						serverAdler, clientAdler);
				
				PrivateContactData.saveContactPortrait(mContext, cportrait, getUserName(mContext));
			}

			if (TextUtils.isEmpty(sid)) {
				checksumRequest.addClientPortrait(data.rawContactId, serverAdler);
			} else {
				checksumRequest.addPortrait(sid, serverAdler);
			}
			addPortraitSyncCache(clientAdler, serverAdler, cid, sid, data);
		}
		// Dropping the photo bytes keeps portraitDataList from holding every image until the
		// request is built.
		b=null;
		data.data15=null;
	}

	/**
	 * Builds lookups by raw contact id. The last map groups contacts with identical photo
	 * checksums: for example, contacts 4 and 8 with the same bytes share one key holding {4, 8}.
	 * Field ids are kept only for contacts that have a sid.
	 */
	private void addPortraitSyncCache(String clientAdler, String serverAdler, int cid, String sid, Data data) {
		photoCidLengthCache.getCid2LenMap().put(cid, clientAdler);
		photoCidLengthCache.getCid2ServerLenMap().put(cid, serverAdler);
		if (!TextUtils.isEmpty(sid)) {
			photoCidLengthCache.getCid2fieldIdMap().put(cid, data.cid);
		}
		Set<Integer> cids = photoCidLengthCache.getLen2CidsMap().get(clientAdler);
		if (cids == null) {
			cids = new HashSet<Integer>();
		}
		cids.add(cid);
		photoCidLengthCache.getLen2CidsMap().put(clientAdler, cids);
	}

	/**
	 * Last percentage sent by the mocker. A forced notify in onStepProgress re-sends this value.
	 */
	private int curMockProgress;
	/**
	 * Reads the cloud contact count. An unparsable reply throws, and a reply without "count" gives
	 * -1.
	 */
	protected int doFetchServerContactCount() throws IOException, BusinessException {
		BizURIRoller roller = getURIRoller("v4/count.action");
		long startcount = System.currentTimeMillis();
		String respString = getHttpMachine().getForText(roller);
		JSONObject response = null;
		try {
			response = new JSONObject(respString);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		long fetchcount = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "fetchCount:"+(fetchcount - startcount));
		return response.optInt("count", -1);
	}

	/**
	 * Reads the server's data version. A missing field gives 0, which startTask compares with the
	 * saved version.
	 */
	protected Long doFetchServerVersion() throws IOException, BusinessException {
		BizURIRoller roller = getURIRoller("v4/version.action");
		long beforeFetchVersion = System.currentTimeMillis();
		String respString = getForText(roller, true);
		JSONObject response = null;
		try {
			response = new JSONObject(respString);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		long endFetchVersion = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "endFetchVersion:"+(endFetchVersion - beforeFetchVersion));
		return response.optLong("version");
	}

	protected BizURIRoller getURIRoller(String buzzURL) {
		return ContactUtil.getURIRoller(mContext, buzzURL);
	}

	
	/**
	 * Merges the stage bundles into the task bundle. real_flow and gzip_flow end up as the
	 * explicit sums of the group, contact, photo and checksum bundles, overwriting the running
	 * sums. For example, 100 + 2000 + 300 gives 2400. Result is added only when non-zero.
	 */
	@Override
	synchronized public Bundle getParams() {
		Bundle syncBundle = super.getParams();
		long totalFlow = 0;
		long totalZipFlow = 0;
		if (groupBundle != null) {
			addOther2Bundle(syncBundle, groupBundle);
			totalFlow += groupBundle.getLong("real_flow", 0);
			totalZipFlow += groupBundle.getLong("gzip_flow", 0);
		}
		if (contactBundle != null) {
			addOther2Bundle(syncBundle, contactBundle);
			totalFlow += contactBundle.getLong("real_flow", 0);
			totalZipFlow += contactBundle.getLong("gzip_flow", 0);
		}

		if (photoBundle != null) {
			addOther2Bundle(syncBundle, photoBundle);
			totalFlow += photoBundle.getLong("real_flow", 0);
			totalZipFlow += photoBundle.getLong("gzip_flow", 0);
		}
		if (contactChecksumBundle != null) {
			totalFlow += contactChecksumBundle.getLong("real_flow", 0);
			totalZipFlow += contactChecksumBundle.getLong("gzip_flow", 0);
		}
		syncBundle.putLong("real_flow", totalFlow);
		syncBundle.putLong("gzip_flow", totalZipFlow);
		
		if(numberBundle != null){
			addOther2Bundle(syncBundle, numberBundle);
		}
		syncBundle.putInt("progressstate", getProgressStep());
		if (result != 0) {
			syncBundle.putInt("result", getResult());
		}

		return syncBundle;
	}

	/**
	 * putAll would overwrite the flow keys, so the old values are read first and added back. For
	 * example, 100 already present plus an incoming 50 gives 150.
	 */
	private void addOther2Bundle(Bundle syncBundle, Bundle otherBundle) {
		long beginRealFlow = syncBundle.getLong("real_flow", 0);
		long beginGzipFlow = syncBundle.getLong("gzip_flow", 0);
		syncBundle.putAll(otherBundle);
		long endRealFlow = syncBundle.getLong("real_flow", 0);
		long endGzipFlow = syncBundle.getLong("gzip_flow", 0);
		
		endRealFlow += beginRealFlow;
		endGzipFlow += beginGzipFlow;
		
		syncBundle.putLong("real_flow", endRealFlow);
		syncBundle.putLong("gzip_flow", endGzipFlow);
	}

	/**
	 * A performer can move the task to a later step through "progressstate". A forced notify
	 * re-sends the mock percentage with the performer's params. Otherwise cur/total becomes the
	 * step fraction.
	 */
	@Override
	public boolean onStepProgress(int cur, int total,Bundle params) {
		int step = (params == null ? -1 : params.getInt("progressstate", -1));
		if(step!=-1){
			if(curProgressStep != step){
				setProgressStep(params.getInt("progressstate"));
			}
		}
		if(params!=null && params.getBoolean(CONTACT_FORCE_NOTIFY,false)==true){
			params.putInt("progressstate", getProgressStep());
			notifyProgress(curMockProgress,params);
		}else{
			notifyStepProgress(1.0f * cur / total);
		}
		
		
		return true;
	}

	/**
	 * Steps only move forward: the old step is completed at 1.0 before switching. On
	 * Integer.MAX_VALUE a second notify hits that case and reports 100.
	 */
	@Override
	protected void setProgressStep(int progressStep) {
		if(progressStep > curProgressStep){
			notifyStepProgress(1.0f);
			curProgressStep = progressStep;
			if(curProgressStep == Integer.MAX_VALUE){
				notifyStepProgress(1.0f);
			}
		}
	}

	/**
	 * Encryption and gzip have no work of their own; advancing the step just shows these phases in
	 * the progress.
	 */
	private void mockEncrpyt() {
		setProgressStep(ONGOING_SYNC_ENCRPYT);
	}

	private void mockGzip() {
		setProgressStep(ONGOING_SYNC_GZIP);
	}

	/**
	 * Each step owns a range of the total: begin 1–5, checksum 5–10, group 10–14, photo checksum
	 * 14–22, encryption and gzip 22–24, contacts 24–59, groups 60–65, photos 65–100. For example,
	 * step 10 at 0.5 gives 24 + 17 = 41. Steps 1 and MAX_VALUE report directly, and the rest go
	 * through the mocker only when above 0.
	 */
	public void notifyStepProgress(float progress) {
		
		int currentTaskProgress = 0;
		switch (getProgressStep()) {
        case 1:
    		notifyProgress(0.0f);
        	break;
        case ONGOING_BEGIN_SYNC:
        	currentTaskProgress = 1+(int)(4 * progress);
			break;
        case ONGOING_C_SYNC_CHECKSUM:
        	currentTaskProgress = 5+(int)(5 * progress);
			break;
        case ONGOING_G_SYNC_CHECK_LOCAL:
        	currentTaskProgress = 10+(int)(2 * progress);
			break;
        case ONGOING_G_SYNC_CHECK_SERVER:
        	currentTaskProgress = 12+(int)(2 * progress);
			break;
        case ONGOING_P_SYNC_CHECK_LOCAL:
        	currentTaskProgress = 14+(int)(6 * progress);
			break;
        case ONGOING_P_SYNC_CHECK_SERVER:
        	currentTaskProgress = 20+(int)(2 * progress);
			break;
        case ONGOING_SYNC_ENCRPYT:
        	currentTaskProgress = 22+(int)(1 * progress);
			break;
        case ONGOING_SYNC_GZIP:
        	currentTaskProgress = 23+(int)(1 * progress);
			break;
        case ONGOING_C_SYNC:
        	currentTaskProgress = 24+(int)(35 * progress);
            break;
        case ONGOING_GROUP_SYNC:
        	currentTaskProgress = 60+(int)(5 * progress);
			break;
        case ONGOING_P_SYNC:
        	currentTaskProgress = 65+(int)(35 * progress);
			break;
        case Integer.MAX_VALUE:
        	notifyProgress(100.0f);
        	break;
		default:
			break;
		}
		if(currentTaskProgress>0){
			progressMocker.onTaskUpdateProgress(currentTaskProgress);
		}
	}

	/**
	 * Sends a tracking event with the user name and change count as parameters. The result is the
	 * label, and cost is narrowed to int as the value.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {
		ParamMap params = new ParamMap();
		params.put(1,
				"userName",
				userName);
		params.put(2,
				"contactNum",
				String.valueOf(changeNum));
		params.put(5,
				"APPTOKEN",
				"YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category,
				action, String.valueOf(result),
				Long.valueOf(cost).intValue(),
				params);
	}

	/**
	 * Sends the mocker's percentage on and keeps it for forced notifications.
	 */
	@Override
	public void onMockProgress(int curProgress, int totalProgress) {
		notifyProgress(curProgress);
		curMockProgress = curProgress;
	}

	/**
	 * Keys passed to the problem resolver, either to ask the user (sync type, deletion consent,
	 * photos) or to announce status saving.
	 */
	public static final String PROBLEM_SYNC_TYPE = "problemSyncType";
	public static final String PROBLEM_SYNC_RULE = "problemSyncRule";
	public static final String PROBLEM_SYNC_RULE_CONTINUE = "problemSyncRuleContinue";
	public static final String PROBLEM_SYNC_RULE_CLOUD_EMPTY = "problemSyncEuleCloudEmpty";
	public static final String PROBLEM_SYNC_RULE_LOCAL_EMPTY = "problemSyncEuleLocalEmpty";
	public static final String PROBLEM_SYNC_CONTACT_PHOTO = "problemSyncContactPhoto";
	public static final String PROBLEM_SYNC_CONTACT_SAVE_STATUS_BEGIN = "problemSyncContactSaveStatusBegin";
	public static final String PROBLEM_SYNC_CONTACT_SAVE_STATUS_END = "problemSyncContactSaveStatusEnd";
	public static final String CONTACT_FORCE_NOTIFY="CONTACT_FORCE_NOTIFY";//强制通知百分比
	public static final String CONTACT_NAME_LIST = "CONTACT_NAME_LIST";
	public static final String CONTACT_LOCAL_MERGE = "CONTACT_LOCAL_MERGE";

	/**
	 * Rule values stored under CONTACT_SYNC_RULE, and sync type values the resolver returns for
	 * PROBLEM_SYNC_TYPE.
	 */
	public static final int CONTACT_RULE_AUTO = 0;
	public static final int CONTACT_RULE_LOCAL = 1;
	public static final int CONTACT_RULE_CLOUD = 2;
	public static final int CONTACT_SYNC_TYPE_SYNC = 0;
	public static final int CONTACT_SYNC_TYPE_BACKUP = 1;
	public static final int CONTACT_SYNC_TYPE_RESTORE = 2;

}
