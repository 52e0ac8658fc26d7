/*
 * Backs up contact photos to the server in pages of 10, through the PhotoStreamUploader held in
 * netTask. When isChecksum() is true, it first walks the local photo rows and posts a checksum of
 * each sid and photo length. A failed compare ends the task. Otherwise only the sids from the
 * response's portrait diff and server-delete lists are uploaded. When checksum is off, every local
 * photo of a raw contact with a sourceid is uploaded. buildPortraitCheckSum fills sid2cidMap,
 * which streamBackupPortrait reads, so the compare must run before the checksum upload. Both the
 * scan and the upload report progress from 0 to 0.3.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 用于联系人头像备份
 * 
 */
public class ContactPhotoBackupTask extends PhotoTask {

	/**
	 * Page size: netTask is executed each time this many photos have been queued, and once more at
	 * the end for the rest.
	 */
	private static final int PHOTO_PAGE_NUMBER = 10;
	/**
	 * Photos queued for upload. The full path counts each queued photo. The checksum path sets it
	 * to the sid list length, which also counts sids whose raw contact was not found.
	 */
	public int syncedNumber = 0;

	public ContactPhotoBackupTask(Context context) {
		super(context);
	}

	/**
	 * Empty override: this task records nothing here.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {

	}

	@Override
	protected void startTask() throws IOException, BusinessException {
		ContactChecksumResponse checksumBody = null;
		if (isChecksum()) {
			checksumBody = doPhotoCompare();
			// Server result 2 becomes task result 3, and any other non-zero result becomes -2.
			// Either way no photo is uploaded.
			if (checksumBody.getResult() != 0) {
				if (checksumBody.getResult() == 2) {
					result = 3;
				} else {
					result = -2;
				}
				return;
			}
		}

		// checksumBody is still null when checksum is off. doPortraitBackup reads it only under
		// the same isChecksum() test, so the two tests must stay in step.
		doPortraitBackup(checksumBody);
	}

	private void doPortraitBackup(ContactChecksumResponse checksumBody)
			throws BusinessException {
		if (isChecksum()) {
			// A portrait count of 0 means the server already matches, so nothing is sent and
			// result is left unchanged.
			if (checksumBody.getPortraitNumber() == 0) {
				// everything fine!
				return;
			}
			doAddPortraitOperations(checksumBody);
		} else {
			doAddPortraitOperations();
		}
	}

	private void doAddPortraitOperations()
			throws BusinessException {
		// Only photo-mimetype data rows with a non-null data15 are visited; data15 holds the photo
		// blob in Android's contact data table.
		final String where = "mimetype = ? and data15 is not null ";
		final String[] whereArg = new String[] { "vnd.android.cursor.item/photo" };
		// A one-element array lets the anonymous visitor report a failed page back to this method.
		final boolean[] uploadFailed = new boolean[1];
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			int photoCount = 0;


			@Override
			public boolean onVisit(Data data, int cur,
					int total) {
				RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
				String sid = rawcontact.sourceid;
				if(sid != null) {
					byte[] b = data.data15;
					if(b != null && b.length > 0){
						addPhotoMimeItem2Task(sid, rawcontact.contactId);
						photoCount++;
						syncedNumber++;
						// Example: with 25 photos, execute runs after the 10th and 20th, and the
						// final execute sends the last 5.
						if (photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0) {
							try {
								// A failed page sets the flag and returns false, which stops the
								// traversal. The method then sets result to -2 and skips the final
								// execute.
								netTask.execute();
							} catch (Exception e) {
								e.printStackTrace();
								uploadFailed[0] = true;
								return false;
							}
						}
					}
				}
				// cur is 0-based, so (cur + 1) / total reaches 1 and progress reaches 0.3 on the
				// last row.
				notifyProgress(0.3f * ((cur + 1) / (float) total));
				// Cancelling stops the traversal, but photos already queued are still sent by the
				// final execute below.
				return !isCancelled();
			}

		} , where, whereArg, null);
		if (uploadFailed[0]) {
			result = -2;
			return;
		}
		netTask.execute();
		
	}
	private void doAddPortraitOperations(ContactChecksumResponse checksumBody)
			throws BusinessException {
		int photoCount = 0;
		List<String> contactSidList = getAddPhotoContactSidList(checksumBody);
		int len = contactSidList.size();
		// i runs from 1 to len and streamBackupPortrait reads index i - 1, so every sid is visited
		// once. Paging matches the full path.
		for (int i = 1; i <= len; i++) {
			streamBackupPortrait(contactSidList, i, len);
			photoCount++;
			if (photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0) {
				netTask.execute();
			}
		}
		netTask.execute();
		syncedNumber = photoCount;
	}

	/**
	 * Throws UserCancelException before each item once the task is cancelled, which aborts the
	 * loop in the caller.
	 */
	private void streamBackupPortrait(List<String> contactSidList,int i,int len)
			throws UserCancelException {

		if (isCancelled()) {
			throw new UserCancelException();
		}
		String contactSid = contactSidList.get(i - 1);
		// The sid is turned back into a raw contact cid through the map filled during the compare.
		// A raw contact that is not found is skipped but still counted by the caller.
		Integer dataCid = sid2cidMap.get(contactSid);
		RawContact rc = contactDao.queryRawContact(dataCid);
		if(rc != null) {
			addPhotoMimeItem2Task(contactSid, rc.contactId);
		}
		// i is 1-based, so the ratio reaches 1 on the last item.
		notifyProgress(0.3f * (i / (float) len));
	}
	
	/**
	 * Opens the photo by contact id. A null stream queues nothing. The cast holds because
	 * getNetTask creates a PhotoStreamUploader.
	 */
	private void addPhotoMimeItem2Task(String contactSid,Integer dataCid){
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, dataCid.longValue());
		if (is != null) {
			((PhotoStreamUploader)netTask).addMimeItem(contactSid, is);
		}
	}

	private List<String> getAddPhotoContactSidList(
			ContactChecksumResponse checksumBody)
			throws UserCancelException {
		final List<String> contactSidList = new ArrayList<String>();
		
		// Each diff entry increments opUpdateCount and each server-deleted entry increments
		// opAddCount. Both lists feed the same upload list.
		checksumBody.traversePortraitDiff(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				opUpdateCount++;
				contactSidList.add(bundle.getString("sid"));
				return !isCancelled();
			}
		});

		checksumBody.traversePortraitSDelete(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				opAddCount++;
				contactSidList.add(bundle.getString("sid"));
				return !isCancelled();
			}
		});

		// A cancel during either traversal ends here, so no partial list is returned.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return contactSidList;
	}

	private ContactChecksumResponse doPhotoCompare() throws IOException {
		ContactChecksumRequest requestBody = buildPortraitCheckSumRequest();
		ContactChecksumResponse result = null;
		String requestUrl = "v4/checksum.action?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller uriRoller = new BizURIRoller(
				LDSUtil.getContactServer(mContext), requestUrl,
				lenovoId, "contact.cloud.lps.lenovo.com");

		// Posts the serialized checksum request to the contact server's v4 checksum path and reads
		// the reply as text.
		String json = postForText(uriRoller, requestBody.toBytes(), true);
		try {
			// Malformed JSON is reported to the caller as an IOException.
			result = new ContactChecksumResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException("invalid checksum response: " + e.getMessage());
		}
		return result;
	}

	private ContactChecksumRequest buildPortraitCheckSumRequest() {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final ContactChecksumRequest checksumRequest = ContactChecksumRequest.newPortraitChecksumRequest(deviceId);

		final String where = "mimetype = ? and data15 is not null ";
		final String[] whereArg = new String[] { "vnd.android.cursor.item/photo" };
		// This visitor always returns true, so cancellation is not checked while building the
		// request.
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {

			@Override
			public boolean onVisit(Data data, int cur,
					int total) {
				buildPortraitCheckSum(checksumRequest, data);
				notifyProgress(0.3f * ((cur + 1.0f) / total));
				return true;
			}

		} , where, whereArg, null);

		return checksumRequest;
	}

	
	/**
	 * A row enters the request only if its raw contact has a sourceid, its data15 is non-empty and
	 * the stored photo length is positive. Those rows also record sid to data-row cid and sid to
	 * raw-contact cid for the upload step.
	 */
	private void buildPortraitCheckSum(ContactChecksumRequest checksumRequest, Data data) {
		RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
		String sid = rawcontact.sourceid;
		if(sid != null) {
			byte[] b = data.data15;
			if(b != null && b.length > 0){
				int photoSize = ContactPhotoProxy.getContactPhotoLength(mContext, rawcontact.contactId);
				if(photoSize > 0){
					checksumRequest.addPortrait(sid, photoSize);
					sid2fieldIdMap.put(sid, data.cid);
					sid2cidMap.put(sid, rawcontact.cid);
				}
			}
		}
	}

	/**
	 * The upload endpoint is the v4 stream photo backup path.
	 */
	@Override
	protected PhotoStreamExecutor getNetTask() {
		// PhotoTask calls this once and keeps the uploader in netTask, which queues and sends the
		// photos.
		return new PhotoStreamUploader(mContext, "v4/stream/photobackup.action");
	}
	
}
