/*
 * Syncs contact portraits between the device and the cloud, first backing up and then restoring.
 * Backup starts from the checksum response lists. It first sends one fast-backup request that
 * links contact sids to portrait sids the server already holds. It then uploads the remaining
 * photos through the uploader pool, one stream per distinct client checksum. Restore maps each
 * portrait sid to the local contact sids that use it and asks the server where to download them.
 * The downloader pool's visitor queues photo insert operations and commits them in batches below a
 * binder size limit. Afterwards the Adler-32 of each stored photo is saved per raw contact. The
 * photoSyncCache maps, the counters, pSid2CSidsList and allRevertCidBuilder carry state between
 * these steps.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.ContentProviderOperation;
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
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploaderPool;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.BasePhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSyncPerformerForDistinctNfs extends BasePhotoSyncPerformer {
	private PhotoStreamUploaderPool uploaderPool;
	private PhotoStreamDownloaderPool downloaderPool;
	protected PhotoChecksumResponse portraitChecksumResponse;
	private PhotoSyncCache photoSyncCache;
	/**
	 * 500 * 1024 = 512000 bytes. Downloaded photos larger than this are dropped, and queued
	 * operations are committed before their running byte total would reach it.
	 */
	private static final long CONTACT_DB__BINDER_TRANSACTION_SIZE = 500 * 1024;

	public PhotoSyncPerformerForDistinctNfs(Context mContext,
											StepProgressListener stepListener,
											PhotoSyncCache photoCidLengthCache,
											PhotoChecksumResponse portraitChecksumResponse) {
		super(mContext, stepListener, null, null);
		uploaderPool = new PhotoStreamUploaderPool(mContext);
		downloaderPool = new PhotoStreamDownloaderPool(mContext);
		this.photoSyncCache = photoCidLengthCache;
		this.portraitChecksumResponse = portraitChecksumResponse;
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		// Backup runs before restore, so restore sees the cache maps as backup left them.
		doPortraitBackup();
		doPortraitRestore();
	}

	/**
	 * Denominator for upload progress, taken from the diff and add list sizes before any upload.
	 */
	protected int backupPortraitCount = 0;

	@Override
	protected void doPortraitBackup() throws BusinessException, IOException {
		setProgressStep(2);
		// Counted first, because the fast-backup builders below remove matched entries from the
		// lists they are given.
		computeBackupPortraitCount();
		fastBackupContactPortraits();
		backupDiffOrNewContactPortraits();
	}

	protected void computeBackupPortraitCount() {
		this.backupPortraitCount = portraitChecksumResponse.getPortraitCDiff()
				.size() + portraitChecksumResponse.getPortraitCAdd().size();
	}

	private void fastBackupContactPortraits() throws IOException,
			BusinessException {
		PhotoFastBackupRequest fastBackupRequest = new PhotoFastBackupRequest();
		List<String> cDiff = this.portraitChecksumResponse.getPortraitCDiff();
		// The server-diff matches are collected first, then the client-add matches, then whatever
		// the subclass hook adds. All go into one request.
		buildExistFastBackpRequest(cDiff, fastBackupRequest);
		buildCaddFastBackupRequest(fastBackupRequest);
		buildSubFastBackupRequest(fastBackupRequest);
		doCloudFastPhotoBackup(fastBackupRequest);

	}

	/**
	 * For each server-existing entry whose cid is in cAdd, pairs that contact's sid with the
	 * server psid. For example, cAdd ["7","9"] and cExist [{cid:"7",psid:"p1"}] add (sid of 7, p1)
	 * and leave cAdd as ["9"]. The cid is removed even when no sid is found, so it is not uploaded
	 * later either.
	 */
	private void buildCaddFastBackupRequest(
			PhotoFastBackupRequest fastBackupRequest) {
		JSONArray cExist = this.portraitChecksumResponse.getPortraitCExist();
		List<String> cAdd = this.portraitChecksumResponse.getPortraitCAdd();
		if (cAdd == null || cAdd.size() == 0) {
			return;
		}
		for (int i = 0; i < cExist.length(); i++) {
			JSONObject item = cExist.optJSONObject(i);
			String cid = item.optString("cid");
			String psid = item.optString("psid");
			if (cAdd.contains(cid)) {
				String csid = PrivateContactData.getContactSid(mContext,
						Integer.valueOf(cid), getUserName(mContext));
				if (!TextUtils.isEmpty(csid)) {
					fastBackupRequest.addPortrait(csid, psid);
				} else {
					Log.d("DEBUG_TAG", "cid:" + cid + ",can't find sid");
				}
				cAdd.remove(cid);
			}
		}
	}

	/**
	 * Keeps each sid whose csid appears in the server exist array and pairs it with that psid. The
	 * sid is removed from the list so the later upload step skips it.
	 */
	protected void buildExistFastBackpRequest(List<String> sids,
											  PhotoFastBackupRequest fastBackupRequest) {
		JSONArray exist = this.portraitChecksumResponse.getPortraitExist();
		if (sids == null || sids.size() == 0) {
			return;
		}

		for (int i = 0; i < exist.length(); i++) {
			JSONObject item = exist.optJSONObject(i);
			String csid = item.optString("csid");
			String psid = item.optString("psid");
			if (sids.contains(csid)) {
				fastBackupRequest.addPortrait(csid, psid);
				sids.remove(csid);
			}
		}
	}

	/**
	 * Empty hook for subclasses that need extra entries in the fast-backup request.
	 */
	protected void buildSubFastBackupRequest(
			PhotoFastBackupRequest fastBackupRequest) {

	}

	private void doCloudFastPhotoBackup(PhotoFastBackupRequest fastBackupRequest)
			throws IOException, BusinessException {
		// No network call is made when nothing was collected.
		if (fastBackupRequest.getPortraitSize() == 0) {
			return;
		}

		String buzzURI = "v5/fast/photoback.action";
		BizURIRoller uriRoller = ContactUtil.getURIRoller(mContext, buzzURI);
		String resp = this.postForText(uriRoller, fastBackupRequest.toBytes(), true);
		try {
			JSONObject resultJson = new JSONObject(resp);
			// optInt returns 0 when "result" is missing, so only an explicit non-zero value counts
			// as failure; a body that is not JSON also becomes a BusinessException.
			int result = resultJson.optInt("result");
			if (result != 0) {
				throw new BusinessException(resp);
			}
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * Runs after the fast backup, so both lists hold only entries the server could not link to an
	 * existing portrait.
	 */
	private void backupDiffOrNewContactPortraits() throws IOException,
			BusinessException {
		List<String> cDiffList = this.portraitChecksumResponse
				.getPortraitCDiff();
		List<String> cAddList = this.portraitChecksumResponse.getPortraitCAdd();
		// Appends in place the sids of the remaining client-added cids to cDiffList, so one lookup
		// below covers both kinds.
		buildCaddCid2Sid(cDiffList, cAddList);
		buildSubBackupRequest(cDiffList);
		Set<String> len2Upload = findLength2Upload(cDiffList);
		buildBatchBackupPhotoTask(len2Upload);
	}

	/**
	 * Each distinct checksum is uploaded once for every local contact sharing it. Progress moves
	 * one step per checksum, and result is taken from the pool's flush after everything has been
	 * queued.
	 */
	private void buildBatchBackupPhotoTask(Set<String> len2Upload)
			throws BusinessException {
		if (len2Upload == null || len2Upload.size() == 0) {
			return;
		}

		int cur = 0;
		for (String clientAdler : len2Upload) {
			Set<Integer> cids = this.photoSyncCache.getLen2CidsMap().get(
					clientAdler);
			if (cids != null) {
				buildBackupOnePhoto(cids, cur);
			}
			notifyStepProgress(1.0f * (++cur) / backupPortraitCount);
		}
		result = uploaderPool.flush();
	}

	/**
	 * Joins the sids of all cids that have one, such as "a,b". The first cid with a sid supplies
	 * the raw contact and the server checksum. cloudDiffCount rises once per group, even if the
	 * photo stream turns out to be null.
	 */
	private void buildBackupOnePhoto(Set<Integer> cids, int cur)
			throws BusinessException {
		int count = 0;
		String serverAdler = null;
		StringBuilder contactSids = new StringBuilder();
		RawContact rc = null;
		for (Integer cid : cids) {
			String sid = PrivateContactData.getContactSid(mContext, cid,
					getUserName(mContext));
			if (!TextUtils.isEmpty(sid)) {
				if (count != 0) {
					contactSids.append(",");
				}
				contactSids.append(sid);
				count++;
				if (rc == null) {
					rc = this.contactDao.queryRawContact(cid);
					serverAdler = this.photoSyncCache.getCid2ServerLenMap().get(
							cid);
				}
			}
		}
		if (rc != null) {
			addPhotoMimeItem2Task(contactSids.toString(), serverAdler,
					rc.contactId, cur);
			cloudDiffCount++;
		}
	}

	/**
	 * Goes from sid to cid to client checksum. Sids with no cid, or cids with no cached checksum,
	 * are skipped. The set collapses equal checksums into one upload.
	 */
	private Set<String> findLength2Upload(List<String> cDiffList) {
		Set<String> len2Upload = new HashSet<String>();
		for (int i = 0; i < cDiffList.size(); i++) {
			String sid = cDiffList.get(i);
			Integer cid = PrivateContactData.getContactCid(mContext, sid,
					getUserName(mContext));
			if (cid != null) {
				String cAdler = this.photoSyncCache.getCid2LenMap().get(cid);
				if (cAdler != null) {
					len2Upload.add(cAdler);
				}
			}
		}
		return len2Upload;
	}

	/**
	 * Mutates cDiffList itself; cids with no stored sid are left out.
	 */
	private void buildCaddCid2Sid(List<String> cDiffList, List<String> cAddList) {
		for (String cid : cAddList) {
			String sid = PrivateContactData.getContactSid(mContext,
					Integer.valueOf(cid), getUserName(mContext));
			if (!TextUtils.isEmpty(sid)) {
				cDiffList.add(sid);
			}
		}
	}

	protected void buildSubBackupRequest(List<String> cDiffList) {
	}

	private void addPhotoMimeItem2Task(String contactSid, String adler, Integer dataCid, int cur)
			throws BusinessException {
		// A null stream means nothing is queued for this group.
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, dataCid.longValue());
		if (is != null) {
			uploaderPool.addMimeItem(contactSid, adler, is, cur);
		}
	}

	/**
	 * Denominator for per-photo restore progress.
	 */
	protected int restorePortraitCount = 0;
	/**
	 * Portrait sid to the contact sids that share that photo, so one download can be written to
	 * several contacts.
	 */
	protected Map<String, Set<String>> pSid2CSidsList = new HashMap<String, Set<String>>();

	@Override
	protected void doPortraitRestore() throws IOException, BusinessException {
		// Both server-added and server-changed entries feed one map before the download request is
		// built from its keys.
		setProgressStep(3);
		computeRestorePortraitCount();
		JSONArray saddJsonArray = this.portraitChecksumResponse
				.getPortraitSAdd();
		buildPsid2CsidMap(saddJsonArray);
		JSONArray sdiffJsonArray = this.portraitChecksumResponse
				.getPortraitSDiff();
		buildPsid2CsidMap(sdiffJsonArray);
		buildSubRestoreRequest();
		batchDownloadPhoto();
		saveRestoreContactPortrait();
	}

	protected void buildSubRestoreRequest() {

	}

	protected void computeRestorePortraitCount() {
		this.restorePortraitCount = portraitChecksumResponse
				.getPortraitSAdd().length()
				+ portraitChecksumResponse.getPortraitSDiffList().size();
	}

	/**
	 * Records the Adler-32 of each restored photo as it is stored on the device, next to the
	 * server checksum, keyed by raw contact.
	 */
	private void saveRestoreContactPortrait() {
		long start = System.currentTimeMillis();
		if (allRevertCidBuilder.length() > 0) {
			// The builder holds ",3,5"; dropping the leading comma leaves "3,5" for the IN clause.
			allRevertCidBuilder.deleteCharAt(0);
			String where = new StringBuilder()
					.append("raw_contact_id")
					.append(" in (")
					.append(allRevertCidBuilder.toString())
					.append(")")
					.append(" and ")
					.append("mimetype")
					.append(" = ? and ")
					.append("data15")
					.append(" is not null ")
					.toString();
			String[] whereArg = new String[] {"vnd.android.cursor.item/photo"};
			contactDao.traverseContactData(new RawContactDao.DataVisitor() {

				@Override
				public boolean onVisit(Data data, int cur, int total) {
					String serverAdler = PhotoSyncPerformerForDistinctNfs.this.photoSyncCache.getCid2ServerLenMap().get(data.rawContactId);
					long computeAdler32 = CrcAdlerUtil.computeAdler32(data.data15);
					ContactPortrait cportrait = ContactPortrait.build(data.rawContactId, serverAdler,String.valueOf(computeAdler32));
					PrivateContactData.saveContactPortrait(
							PhotoSyncPerformerForDistinctNfs.this.mContext,
							cportrait,
							PhotoSyncPerformerForDistinctNfs.this.getUserName(PhotoSyncPerformerForDistinctNfs.this.mContext)
					);
					// Returning false stops the traversal once the task is cancelled.
					return !isCancelled();
				}
			}, where, whereArg,null);
		}
		Log.d("DEBUG_TAG", "saveRestoreContactPortrait adler32 ####:" + (System.currentTimeMillis() - start));
	}

	/**
	 * Running count of restored contact photos across all visitor calls.
	 */
	private int curRestorePortrait = 0;

	private void batchDownloadPhoto() throws UserCancelException,
			IOException, BusinessException {
		if (pSid2CSidsList == null || pSid2CSidsList.size() == 0) {
			return;
		}

		// Called once per downloaded photo. The sid it receives is the key into pSid2CSidsList and
		// into the server checksum map.
		downloaderPool.setVisitor(new PhotoStreamDownloaderV2ForDistinct.AutoCommitPhotoVisitor() {
			@Override
			public void onVisit(
					String contactSid,
					byte[] photoBytes,
					PhotoStreamDownloaderV2ForDistinct photoDownloader) {
				int photoLength = photoBytes.length;

				if (photoLength > CONTACT_DB__BINDER_TRANSACTION_SIZE) {
					// Oversized photos are skipped without touching counters or the op list.
					return;
				}

				Set<String> csids = pSid2CSidsList.get(contactSid);
				if (csids == null) {
					return;
				}

				for (String sid : csids) {
					try {
						Integer cid = PrivateContactData
								.getContactCid(
										mContext,
										sid,
										LSFUtil.getUserName(mContext));
						// A sid with no local raw contact (null or 0) gets no photo.
						if (cid == null || cid == 0) {
							continue;
						}

						//控制存照片的 op size，提交前不超过 binder 事务大小
						ArrayList<ContentProviderOperation> ops = photoDownloader.getOps();
						long opSize = photoDownloader.getOpsTransactionCounter();
						// For example, with a counter of 400000 and a 150000-byte photo, 550000 ≥
						// 512000, so queued ops are committed first. The counter then restarts at
						// 150000 once this photo is queued. The lock on downloaderPool serializes
						// these commits.
						if ((opSize + photoLength) >= CONTACT_DB__BINDER_TRANSACTION_SIZE) {
							synchronized (downloaderPool) {
								ContactDButil.commitOperations(mContext, ops);
								opSize = 0;
							}
						}

						saveSinglePhoto(ops, cid, photoBytes, photoSyncCache.getSid2ServerAdlerMap().get(contactSid));
						opSize += photoLength;
						photoDownloader.setOpsTransactionCounter(opSize);

						curRestorePortrait += 1;
						notifyStepProgress(1.0f * curRestorePortrait
								/ restorePortraitCount);
					} catch (BusinessException e) {
						LogUtil.e(e);
						result = 2;
					}
				}
			}
		});

		// The visitor is set before execute so each finished download reaches it.
		List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> mimeItemList = buildDownloadItemList();
		downloaderPool.setPortraitList(mimeItemList);
		downloaderPool.execute();
	}

	/**
	 * Nfs entries carry a path and pilot entries carry an object key. Both record the server
	 * checksum per sid so the visitor can store it with the photo.
	 */
	private List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> buildDownloadItemList()
			throws IOException, BusinessException {
		PhotoBatchRestoreResponse photoBatchRestoreResponse = buildDownloadPhotoPath();

		JSONArray nfsArray = photoBatchRestoreResponse.getNfsArray();
		JSONArray pilotArray = photoBatchRestoreResponse.getPilotArray();

		List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> mimeItemList = new ArrayList<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem>();
		for (int i = 0; i < nfsArray.length(); i++) {
			JSONObject nfsItem = nfsArray.optJSONObject(i);
			String sid = nfsItem.optString("sid");
			String path = nfsItem.optString("path");
			String adler = nfsItem.optString("adler");
			photoSyncCache.getSid2ServerAdlerMap().put(sid, adler);
			mimeItemList
					.add(new PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem(
							sid, path, null));
		}
		for (int i = 0; i < pilotArray.length(); i++) {
			JSONObject pilotItem = pilotArray.optJSONObject(i);
			String sid = pilotItem.optString("sid");
			String objectKey = pilotItem.optString("key");
			String adler = pilotItem.optString("adler");
			photoSyncCache.getSid2ServerAdlerMap().put(sid, adler);
			mimeItemList
					.add(new PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem(
							sid, null, objectKey));
		}
		return mimeItemList;
	}

	private PhotoBatchRestoreResponse buildDownloadPhotoPath()
			throws IOException, BusinessException {
		PhotoBatchRestoreRequest request = new PhotoBatchRestoreRequest();
		int count = 0;
		for (String psid : pSid2CSidsList.keySet()) {
			// Progress runs from 1/n to n/n over the portrait sids, and cancellation is checked
			// before each one is added.
			notifyStepProgress(1.0f * (count++ + 1) / pSid2CSidsList.size());
			checkCancelOperation();
			request.addPortrait(psid);
		}
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(
				LDSUtil.getContactServer(mContext), "v5/batch/photorevert.action",
				lenovoId, "contact.cloud.example");
		String responseStr = this.postForText(roller, request.toBytes(), false);
		return new PhotoBatchRestoreResponse(responseStr);
	}

	/**
	 * Entries whose csid maps to no positive local cid are dropped. A psid that appears in both
	 * sAdd and sDiff merges into one set, and the set removes duplicate csids.
	 */
	private void buildPsid2CsidMap(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject item = jsonArray.optJSONObject(i);
			String psid = item.optString("psid");
			String csid = item.optString("csid");
			Integer cid = PrivateContactData.getContactCid(mContext, csid,
					getUserName(mContext));
			if (cid != null && cid > 0) {
				Set<String> csidsSet = pSid2CSidsList.get(psid);
				if (csidsSet == null) {
					csidsSet = new HashSet<String>();
					pSid2CSidsList.put(psid, csidsSet);
				}
				csidsSet.add(csid);
			}
		}
	}

	/**
	 * Comma-prefixed list of raw contact ids given a restored photo, read by
	 * saveRestoreContactPortrait.
	 */
	private StringBuilder allRevertCidBuilder = new StringBuilder();

	/**
	 * Synchronized on this instance so the cache update and the builder append from concurrent
	 * visitor calls do not interleave.
	 */
	private synchronized void saveSinglePhoto(
			List<ContentProviderOperation> ops, Integer cid, byte[] photoBytes,
			String serverAdler) throws BusinessException {
		Integer fieldId = this.photoSyncCache.getCid2fieldIdMap().get(cid);
		buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		this.photoSyncCache.getCid2ServerLenMap().put(cid, serverAdler);
		allRevertCidBuilder.append(",").append(cid);
	}

	private List<ContentProviderOperation> buildSinglePhotoOperation(
			List<ContentProviderOperation> ops, byte[] photoBytes,
			Integer fieldId, Integer cid) {
		Data photo = new Data();
        photo.mimetype = "vnd.android.cursor.item/photo";
        photo.rawContactId = cid;
        photo.data15 = photoBytes;
        // With no cached photo field id the photo is inserted and counted as a local add.
        // Otherwise the old row is deleted before the insert and counted as a local diff.
        if (fieldId == null) {
        	localAddCount++;
        	contactDao.newCreateDataOperation(ops, photo, cid);
        } else {
        	localDiffCount++;
        	ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
        	contactDao.newCreateDataOperation(ops, photo, cid);
        }
        
        return ops;
	}

	/**
	 * Empty override, so this performer records nothing here.
	 */
	@Override
	protected void reaperRecord(String category, String action,
			String userName, int result, long cost, String operateType,
			int changeNum) {

	}

	@Override
	public void cancel() {
		// Besides the base cancel, the uploader pool is closed and the downloader pool is
		// cancelled so transfers in flight stop.
		super.cancel();
		uploaderPool.close();
		downloaderPool.cancel();
	}

	@Override
	public Bundle getParams() {
		// Adds the four photo counters to the base parameters under fixed keys.
		Bundle bundle = super.getParams();
		bundle.putInt("PHOTO_LOCAL_ADD", localAddCount);
		bundle.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
		bundle.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
		bundle.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
		return bundle;
	}

}
