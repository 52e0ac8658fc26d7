package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * Compares the device's contacts with the server's (v5/checksum.action): the checksum of every
 * contact (duplicates merged first), the sids deleted on the device and the server version of the
 * last sync go up; the answer says what changed on which side. On failure the response stays null.
 */
public class ContactChecksumPerformer extends CloudTask {
	private StepProgressListener stepProgressListener;
	private SyncChecksumRequest checksumRequest;
	private SyncChecksumResponse checksumResponse;
	private ContactChangeVerifyChecksumBuilder checksumBuilder;
	private boolean asyncComputeChecksum;
	private int localMergeGroupCount;

	public ContactChecksumPerformer(Context context, StepProgressListener stepProgressListener) {
		super(context);
		this.stepProgressListener = stepProgressListener;
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		checksumBuilder = new ContactChangeVerifyChecksumBuilder(mContext, this);
		checksumBuilder.setStepProgressListener(stepProgressListener);
		ContactChecksumBuilder.ChecksumResult checksumResult = checksumBuilder.buidChecksum();
		// A null merge list counts as zero merge groups.
		localMergeGroupCount = checksumResult.canBeMergedContactChecksumList == null ? 0
				: checksumResult.canBeMergedContactChecksumList.size();
		// Cancellation is checked between the local checksum pass and the upload, so a cancel here
		// sends nothing.
		checkCancelOperation();
		checksumRequest = new SyncChecksumRequest();
		checksumRequest.checkInitContactReq();
		// The version stored by the last sync goes up with the checksums. The server answers
		// against it.
		checksumRequest.setVersion(ContactDButil.readLastServerVersion(mContext));
		// One entry per contact of the checksum map, after duplicates were merged by the builder.
		for (CheckSumVO checksum : checksumResult.allContactChecksumObjectMap.values()) {
			checksumRequest.addContact(checksum.cid, checksum.sid, checksum.alger, checksum.crc);
		}
		// After the merge, so contacts merged away count as deleted on the device.
		for (Long sid : ContactMetadataManagerImpl.getInstance().queryLocalChangeByVersion(mContext, this).delList) {
			checksumRequest.addContactLocalDeleteSid(sid);
		}
		// A cancel after the local deletions were read still skips the request.
		checkCancelOperation();
		String json = postForText(ContactUtil.getURIRoller(mContext, "v5/checksum.action"),
				checksumRequest.toBytes(), true);
		try {
			// A malformed answer becomes a BusinessException, and checksumResponse keeps its
			// earlier value.
			checksumResponse = new SyncChecksumResponse(json);
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
	}

	public SyncChecksumRequest getChecksumRequest() {
		return checksumRequest;
	}

	public void setChecksumRequest(SyncChecksumRequest checksumRequest) {
		this.checksumRequest = checksumRequest;
	}

	public SyncChecksumResponse getChecksumResponse() {
		return checksumResponse;
	}

	public void setChecksumResponse(SyncChecksumResponse checksumResponse) {
		this.checksumResponse = checksumResponse;
	}

	/** Set when the last sync left the counts equal; the checksums are then still built in full. */
	public void setAsyncComputeChecksum(boolean asyncComputeChecksum) {
		this.asyncComputeChecksum = asyncComputeChecksum;
	}

	public int getLocalMergeGroupCount() {
		return localMergeGroupCount;
	}

	/** The builder of the last run, null when the performer was not started. */
	public ContactChangeVerifyChecksumBuilder getChecksumBuilder() {
		return checksumBuilder;
	}

	/**
	 * Left empty, so this step records nothing.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {
	}
}
