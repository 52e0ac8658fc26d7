/*
 * Restores contact photos from the cloud into the local contacts database. startTask first posts a
 * checksum of every local photo, as sid and photo length, and fills the sid maps that later locate
 * each contact and its existing photo row. From the response it collects the sids of differing
 * photos and of photos added on the server, and downloads them in pages of 50 through the stream
 * downloader. Each downloaded photo becomes an insert, or a delete plus insert, applied to the
 * contacts provider in small batches. Progress runs from 0 to 0.3 during comparison and from 0.3
 * to 0.9 across photos.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ContactPhotoRestoreTask extends PhotoTask {
	/**  每多少个联系人通讯录头像同步一次  */
	private int dbCommitSize = 5;
	private static final int PHOTO_PAGE_NUMBER = 50;
	/**
	 * Counts every downloaded photo, including ones dropped for lack of a local contact, so
	 * progress reaches 0.9 once all totalNumber photos arrive.
	 */
	private int syncedNumber = 0;
	private int totalNumber = 0;

	/**  同步头像  */
	public  ContactPhotoRestoreTask(Context context) {
		super(context);
		// A stored CONTACT_PHOTO_DB_COMMIT_SIZE setting replaces the default of 5.
		dbCommitSize = SettingTools.readInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", dbCommitSize);
	}

	@Override
	protected void startTask() throws IOException {
		
		// A null response gives result -2, a response code of 2 gives 3, and any other nonzero
		// code gives -2; in all three cases no photos are restored.
		ContactChecksumResponse checksumBody = doContactCompare();
		if (checksumBody == null) {
			result = -2;
			return;
		}
		
		if(checksumBody.getResult() != 0){
			if (checksumBody.getResult() == 2) {
				result = 3;
			} else {
				result = -2;
			}
			return;
		}
		
		doPortraitRestore(checksumBody);
	}
	

	
	private void batchUpdateContacts(List<ContentProviderOperation> ops) {
		try {
			if (ops.size() > 0) {
				// A failure here surfaces as IllegalStateException and reaches the catch blocks
				// around pagePortraitRestore, which set result to 2.
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>)ops);
				
				
			}
		} catch (Exception e) {
			// A rejected batch is thrown back, so the restore of photos fails instead of losing them.
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	// NFS备份与传统备份重大不同：1，使用NFS文件下载，2下载文件直接更新本地通讯录数据库
	private void pagePortraitRestore(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
		if (!request.hasRestoreData()) {
			return;
		}
		streamPortraitRestore(request);
	}
	
	private void streamPortraitRestore(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
		
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		((PhotoStreamDownloaderForNfs) netTask).setRequestBody(request);
		
		netTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
			@Override
			public void onVisit(String sid, byte[] photoBytes) {
				saveSinglePhoto(ops, sid, photoBytes);
			}
			
		});
		// The visitor above runs once per downloaded photo; operations still below the batch
		// threshold are applied after the download returns.
		netTask.execute();
		if (ops.size() > 0) {
			batchUpdateContacts(ops);
			ops.clear();
		}
		
	}
	
	/**
	 * Finds the raw contact by sid, first from the map filled during the checksum and then by a
	 * database query, where 0 means no contact. With no contact the photo is dropped but still
	 * counted. Operations are applied once more than dbCommitSize are pending.
	 */
	private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes) {
		Integer fieldId = sid2fieldIdMap.get(sid);
		Integer cid = sid2cidMap.get(sid);
		if (cid == null) {
			int qcid = contactDao.queryContactCId(sid);
			if (qcid != 0) {
				cid = qcid;
			}
		}
		if (cid != null) {
			buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		}
		
		if (ops.size() > dbCommitSize) {
			batchUpdateContacts(ops);
			ops.clear();
		}
		++syncedNumber;
		// For example, 10 of 40 photos gives 0.3 + 0.6 * 10 / 40 = 0.45. totalNumber is nonzero
		// here because doPortraitRestore returns early on 0.
		notifyProgress(0.3f + 0.6f * syncedNumber / totalNumber);
	}
	
	private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photoBytes, Integer fieldId, Integer cid) {
		Data photoData = new Data();
		photoData.mimetype = "vnd.android.cursor.item/photo";
		photoData.rawContactId = cid;
		photoData.data15 = photoBytes;
		// A sid without a recorded photo row counts as an add; otherwise the recorded row is
		// deleted before the new one is created and it counts as an update.
		if (fieldId == null) {
			++opAddCount;
			contactDao.newCreateDataOperation(ops, photoData, cid);
		} else {
			++opUpdateCount;
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.newCreateDataOperation(ops, photoData, cid);
		}
	}
	
	private void doPortraitRestore(ContactChecksumResponse checksumBody) {
		totalNumber = checksumBody.getPortraitNumber();
		if (totalNumber == 0) {
			return;
		}
		notifyProgress(0.2f);
		
		String deviceId = LSFUtil.getDeviceId(mContext);
		final ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
		
		
		
		notifyProgress(0.3f);
		
		
		// Diff sids are requested before server-added sids, and both share one request.
		// finalPortraitRestore downloads whatever is left below a full page.
		buildRestoreDiff(request, checksumBody);
		buildRestoreServerAdd(request, checksumBody);
		finalPortraitRestore(request);
	}

	private void finalPortraitRestore(final ContactPhotoRestoreRequest request) {
		if (request.getPortraitSize() > 0) {
			try {
				pagePortraitRestore(request);
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}
			request.clearPortraits();
		}
	}

	private void buildRestoreDiff(final ContactPhotoRestoreRequest request, ContactChecksumResponse checksumBody) {
		// At 50 sids the page is downloaded and the request emptied. Returning false, after a
		// failed page or once cancelled, stops the traversal.
		checksumBody.traversePortraitDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				request.addPortrait(data.getString("sid"));
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					try {
						pagePortraitRestore(request);
					} catch (Exception e) {
						e.printStackTrace();
						result = 2;
						return false;
					}
					request.clearPortraits();
				}
				return !isCancelled();
			}
		});
	}
	
	private void buildRestoreServerAdd(final ContactPhotoRestoreRequest request, ContactChecksumResponse checksumBody) {
		// Pages server-added sids the same way as buildRestoreDiff.
		checksumBody.traversePortraitSAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				request.addPortrait(data.getString("sid"));
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					try {
						pagePortraitRestore(request);
					} catch (Exception e) {
						e.printStackTrace();
						result = 2;
						return false;
					}
					request.clearPortraits();
				}
				return !isCancelled();
			}
		});
	}
	
	/**
	 * 联系人比对
	 * @return checksum response, or null if it could not be parsed
	 * @throws IOException
	 */
	private ContactChecksumResponse doContactCompare() throws IOException {
		ContactChecksumResponse  response = null;
		notifyProgress(0f);
		
		//1,构建Checksum请求
		ContactChecksumRequest requestBody = buildPortraitCheckSumRequest();
		
		
		//2,请求云端，获取Checksum
		String requestUrl = "v4/checksum.action?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl, lenovoId,
				"contact.service.example");
		
		notifyProgress(0.1f);
		
		// A parse failure yields null, which startTask treats as a failure.
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			response = new ContactChecksumResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * 通过联系人头像信息构建Checksum请求
	 */
	private ContactChecksumRequest buildPortraitCheckSumRequest() {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final ContactChecksumRequest checksumRequest = ContactChecksumRequest.newPortraitChecksumRequest(deviceId);
		String where = "mimetype = ? and data15 is not null ";
		String[] whereArg = new String[] { "vnd.android.cursor.item/photo" };
		// Visits every data row holding a non-null photo; the visitor always returns true, so the
		// traversal covers them all.
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data,int cur,int total) {
				buildPortraitCheckSum(checksumRequest, data);
				return true;
			}
		}, where, whereArg, null);
		return checksumRequest;
	}
	
	/**
	 * Skips raw contacts without a source id and rows with empty photo bytes. Only a positive
	 * stored photo length adds the sid to the checksum. It then records the data row's cid as that
	 * sid's photo field id and the raw contact's cid for saveSinglePhoto.
	 */
	private void buildPortraitCheckSum(ContactChecksumRequest checksumRequest, Data data) {
		RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
		String sid = rawcontact.sourceid;
		if (sid == null) {
			return;
		}
		byte[] b = data.data15;
		if (b == null || b.length <= 0) {
			return;
		}
		
		int photoSize = ContactPhotoProxy.getContactPhotoLength(mContext, rawcontact.contactId);
		
		if (photoSize > 0) {
			checksumRequest.addPortrait(sid, photoSize);
			sid2fieldIdMap.put(sid, data.cid);
			sid2cidMap.put(sid, rawcontact.cid);
		}
	}
	
	@Override
	protected PhotoStreamExecutor getNetTask() {
		// streamPortraitRestore casts netTask to this downloader type to set its request body.
		return new PhotoStreamDownloaderForNfs(mContext, "v4/stream/photorevert.action");
	}

	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {
		
	}
	
}
