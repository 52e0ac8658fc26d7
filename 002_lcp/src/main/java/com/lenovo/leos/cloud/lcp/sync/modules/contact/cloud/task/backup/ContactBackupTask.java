/*
 * Backs up the device's contacts to the server and then writes the server's answer back into the
 * local contact database. With no checksum response, every visible contact is sent. With one, the
 * request holds the new contacts, the changed ones and the ones deleted on the device, and server
 * duplicates are linked to their local rows. Requests go out in pages of 1000 contacts. Each reply
 * assigns server ids or deletes local rows, and it relies on sid2cidMap and dupandDiffSids, which
 * are filled while the request is built. Each progress step maps its 0..1 fraction onto one slice
 * of 0..100.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.ContactTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * composition: group backup task,photo backup task
 */
public class ContactBackupTask extends ContactTask {

	/**
	 * Registers this task under the contact backup task id; group and photo backups run as
	 * separate sub-tasks.
	 */
	public ContactBackupTask(Context context) {
		super(context, TaskID.BackupTaskID.CONTACT);
	}

	@Override
	protected CommonSyncResponse onStartContactTask(
			ContactChecksumResponse checksumResponse) throws BusinessException,
			IOException {
		// Set before the request is built, so progress reported while reading contacts falls in
		// the 35..60 slice of notifyStepProgress.
		setProgressStep(STATUS_ONGOING_C_BACKUP_DB);

		ContactBackupRequest requestBody = null;

		/**
		 * full contact backup do not need checksum
		 */
		if (checksumResponse == null) {
			// A full backup also clears the private cid-to-sid mirror for the current user, so
			// nothing from an earlier backup is treated as a local delete.
			requestBody = buildContactBackupRequest(mContext);
		} else {
			requestBody = buildContactBackupRequest(mContext, checksumResponse);
		}

		// An empty request is never posted: result becomes 0 and no response is returned.
		if (!requestBody.hasBackupData()) {
			result = 0;
			return null;
		}

		ContactBackupResponse response = doNetRequest(requestBody);

		return response;

	}

	/**
	 * NOTE:traverse recource and do digest in time
	 */
	@Override
	protected void onSaveContact(CommonSyncResponse backupResponse)
			throws BusinessException {

		// Delete operations are gathered here and applied in batches, not one at a time.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		backupResponse.traverseContact(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle b) {

				if("delete".equals(b.getString("op"))){
					opDeleteCount ++;
					// Only server ids that map to a local contact yield a delete; the same cid is
					// also dropped from the private mirror.
					Integer cid = sid2cidMap.get(String.valueOf(b.getLong("sid")));
					if(cid!=null){
						ops.add(contactDao.newDeleteOpertion(cid));
						PrivateContactData.delContactSid(mContext,cid,getUserName(mContext));
					}
				}else if ("add".equalsIgnoreCase(b.getString("op"))){
					opAddCount ++;
					// For add and update, the server id in the bundle is stored on the local
					// contact with that cid.
					updateRawContactSID(b);
				}else if ("update".equalsIgnoreCase(b.getString("op"))){
					opUpdateCount ++;
					updateRawContactSID(b);
				}

				// Flushes once the batch grows past dbCommistSize, so a large reply never builds
				// one huge transaction.
				if (ops.size() > dbCommistSize) {
					digestDBBatchOperation(ops);
				}
				// Returning false stops the traversal as soon as the task is cancelled.
				return !isCancelled();
			}

			private void updateRawContactSID(Bundle b) {
				RawContact g = new RawContact(b.getInt("cid"), b.getLong("sid"));
				contactDao.updateContactGSid(g);
			}

		});

		// Cancellation throws before the final flush, so operations still queued are discarded.
		if (!isCancelled()) {
			digestDBBatchOperation(ops);
		} else {
			throw new UserCancelException();
		}

	}

	private ContactBackupResponse doNetRequest(ContactBackupRequest requestBody) throws BusinessException,IOException {
		ContactBackupResponse  response = null;
		// Checked before any network work, so a cancelled page sends nothing.
		if (isCancelled()) {
			throw new UserCancelException();
		}

		// When paging, later pages find the step already passed and so do not restart the virtual
		// network progress task.
		if (!isProgressStepPassed(STATUS_ONGOING_C_BACKUP_NET)) {
			setProgressStep(STATUS_ONGOING_C_BACKUP_NET);
			startVirtualNetWorkTask();
		}

		BizURIRoller roller = this.getURIRoller("v4/contactbackup.action");
		String json  = postForText(roller, requestBody.toBytes(), true);

		// If the reply is not valid JSON, the error is printed and null is returned.
		try {
			response = new ContactBackupResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		stopVirtualNetWorkTask();
		return response;
	}

	/**
	 * The order matters: dup and diff handling fill dupandDiffSids, which
	 * buildDelContactsByPrivateData reads to decide which mirrored sids to delete on the server.
	 */
	private ContactBackupRequest buildContactBackupRequest(Context context,
			ContactChecksumResponse checksumBody) throws UserCancelException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);

		/**
		 * add new contact
		 */
		buildAddContacts(requestBody, checksumBody);

		/**
		 * update duplicate contact to client
		 */
		buildDupContacts(checksumBody);
		// Reading contacts reports at most 0.75 of this step; 0.8 and 0.9 mark the dup and diff
		// stages.
		notifyStepProgress(0.8F);

		/** update contact diff to client */
		buildDiffContacts(requestBody, checksumBody);
		notifyStepProgress(0.9F);

		/** set delete contact by private operation record table */
		buildDelContactsByPrivateData(context, requestBody);

		return requestBody;
	}

	private ContactBackupRequest buildContactBackupRequest(Context context)
			throws UserCancelException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		PrivateContactData.clearContactSid(context,currentUser);
		ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);

		/**
		 * add all contacts
		 */
		buildAllContacts(requestBody);

		return requestBody;
	}

	/**
	 * NOTE:full backupset does not care error record
	 */
	private void buildAllContacts(final ContactBackupRequest requestBody) {

		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, List<Data> datas,int cur,int total) {
				// Deleted contacts and contacts with no data rows are skipped, but the walk
				// continues unless the task is cancelled.
				if(contact.deleted == 1||datas == null || datas.size()==0){
					return !isCancelled();
				}

				return buildBackupContact(requestBody,contact,datas,cur,total);
			}

		});
	}

	/**
	 * NOTE : only used for backup durative
	 */
	private void buildAddContacts(final ContactBackupRequest requestBody,
			ContactChecksumResponse checksumBody) throws UserCancelException {

		// The id list starts with "-1" and gets ",cid" per contact, e.g. cids 4 and 9 give
		// "-1,4,9"; fastTraverseVisibleContact uses it to pick the contacts.
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.traverseContactCAdd(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle b) {
				int contactCid = b.getInt("cid");
				builder.append(',').append(contactCid);
				return true;
			}

		});


		/**
		 * NOTE:contacts deleted on the server but still known locally
		 * are added to the backupset again
		 */
		checksumBody.traverseContactSDelete(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String contactSid = b.getString("sid");
				// Contacts the server reports deleted but that still map to a local cid are sent
				// again as new contacts.
				Integer cid = sid2cidMap.get(contactSid);
				if(cid!=null){
					builder.append(',').append(sid2cidMap.get(contactSid));
				}
				return true;
			}
		});

		if (builder.length() > 0) {
			buildAddContactsX(requestBody, builder.toString());
		}
		if(isCancelled()){
			throw new UserCancelException();
		}
	}

	/**
	 * NOTE:only used for backup durative
	 *
	 * @param ids
	 *            newly contact ids to backup server
	 */
	private void buildAddContactsX(final ContactBackupRequest request, String ids) throws UserCancelException {

		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
				return buildBackupContact(request, contact, datas, cur, total);
			}
		}, ids);
		if(isCancelled()){
			throw new UserCancelException();
		}
	}

	/**
	 * NOTE:invoke only when record found
	 */
	private boolean buildBackupContact(ContactBackupRequest request, RawContact contact, List<Data> datas, int cur,int total) {
		try {
			List<Field> fields = new ArrayList<Field>();
			List<Long> groupIds = new ArrayList<Long>();
			for (Data data : datas) {

				// Group rows become server group ids, image rows are left out, and any other
				// recognised row becomes a field; rows Field.newInstance cannot map are only
				// logged.
				Field field = Field.newInstance(data);
				if (field != null) {
					if ("GROUP".equals(field.mimetype)) {
						buildBackupContactGroup(groupIds, field);
					} else {
						if (!"IMAGE".equals(field.mimetype)) {
							fields.add(field);
						}
					}
				} else {
					Log.d("ContactBackupTask", "Unknown client field:" + data);
				}
			}

			// Maps position onto 0..0.75 of the step, e.g. cur=49 of total=100 gives 0.375.
			notifyStepProgress(((float) (cur + 1) / total) * 0.75f);
			request.addContact(contact.cid, contact.starred != 0, fields,groupIds);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning false ends the traversal, either on cancel or when sending a page failed.
		if (!isCancelled()&&checkOrDoPageBackupContact(request)) {
			return true;
		}
			return false;
	}

	private void buildBackupContactGroup( List<Long> groupIds, Field field) {

		// Only all-digit values are read as a local group id; groups with no server sid from
		// groupDao are left out of the contact's group list.
		String groupId = field.value.toString();
		if (TextUtils.isDigitsOnly(groupId)) {
			int gcid = Integer.valueOf(groupId);
			String gsid = groupDao.queryGroupSid(gcid);
			if (gsid != null) {
				groupIds.add(Long.valueOf(gsid));
			}
		}
	}

	private boolean checkOrDoPageBackupContact(ContactBackupRequest requestBody) {
		try {
			int len = requestBody.queryBackupSize();
			// At each multiple of 1000 queued contacts the page is posted, its reply applied, and
			// the array cleared; after the clear the count restarts, so each page holds 1000.
			if (len > 0 && len % 1000 == 0) {
				onSaveContact(doNetRequest(requestBody));
				requestBody.clearContactArray();
			}
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			// result is 1 for a cancel and 3 for any other failure during a page.
			result = 1;
		}
		catch (Exception e) {
			e.printStackTrace();
			if(isCancelled()){
				result = 1;
			}else{
				result = 3;
			}
		}
		return false;
	}

	private void buildDupContacts(ContactChecksumResponse checksumBody) throws UserCancelException {
		/**
		 * update local contact
		 */
		checksumBody.traverseContactDup(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle b) {
				// Links the local contact to the server copy it duplicates, and records the sid so
				// the delete stage will not request its deletion.
				RawContact c = new RawContact(b.getInt("cid"), b.getString("sid"));
				contactDao.updateContactGSid(c);
				dupSids.add(b.getString("sid"));
				dupandDiffSids.add(b.getString("sid"));
				return !isCancelled();
			}

		});

		if (isCancelled()) {
			throw new UserCancelException();
		}

	}
	
	/**
	 * Sids the server matched as duplicates.
	 */
	private final List<String> dupSids = new ArrayList<String>();
	/**
	 * Sids from both the dup and diff lists; buildDelContactsByPrivateData excludes them from
	 * server deletes.
	 */
	private final List<String> dupandDiffSids = new ArrayList<String>();

	private void buildDiffContacts(ContactBackupRequest requestBody,ContactChecksumResponse checksumBody) throws UserCancelException {

		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.traverseContactDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String contactSid = b.getString("sid");
				// Server ids are turned back into local cids. Sids with no local mapping are still
				// recorded in dupandDiffSids.
				Integer cid = sid2cidMap.get(contactSid);
				if(cid!=null){
					builder.append(',').append(sid2cidMap.get(contactSid));
				}
				dupandDiffSids.add(b.getString("sid"));

				return !isCancelled();
			}
		});

		if (builder.length() > 0) {
			buildDiffContactsX(requestBody, builder.toString());
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}

	}

	private void buildDiffContactsX(final ContactBackupRequest requestBody, String ids) throws UserCancelException {

		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {

				List<Field> fields = new ArrayList<Field>();
				List<Long> groupIds = new ArrayList<Long>();
				for (Data d : datas) {
						Field field = Field.newInstance(d);
					if (field != null) {
						if ("GROUP".equals(field.mimetype)) {
							buildDiffContactXGroup(groupIds, d, field);
						} else {
							if (!"IMAGE".equals(field.mimetype)) {
								fields.add(field);
							}
						}
					} else {
						Log.d("ContactBackupTask", "Unknown client field:" + d);
					}
				}
				// Sent as an update that carries the contact's sourceid, unlike the add path,
				// which sends no server id.
				requestBody.updateContact(contact.cid, contact.starred != 0,fields, groupIds, contact.sourceid);
				return !isCancelled();
			}

			private void buildDiffContactXGroup(List<Long> groupIds, Data d,
					Field field) {
				// Same group rule as in buildBackupContactGroup: only all-digit values that
				// resolve to a server group sid are kept.
				String fieldVal = field.value.toString();
				if (TextUtils.isDigitsOnly(fieldVal)) {
					int gcid = Integer.valueOf(fieldVal);
					String gsid = groupDao.queryGroupSid(gcid);
					if (gsid != null) {
						groupIds.add(Long.valueOf(gsid));
					}
				}
			}
		}, ids);
		if (isCancelled()) {
			throw new UserCancelException();
		}

	}

	/**
	 * NOTE:private storage used as mirror to fix local data delete
	 */
	private void buildDelContactsByPrivateData(Context context, ContactBackupRequest requestBody) throws UserCancelException {
		// The mirror keeps a cid-to-sid pair for each contact already backed up; a cid that no
		// longer exists locally means the contact was deleted on the device.
		Map<Integer, String> cid2sidMap = PrivateContactData.getClonedContactData(context,getUserName(mContext)).keyMap();
		if (cid2sidMap != null && cid2sidMap.size() > 0) {
			// A copy is edited so the stored mirror stays unchanged while live cids are removed.
			final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(cid2sidMap);
			contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
				@Override
				public boolean onVisit(RawContact contact, int cur, int total) {
					String sid = tmpcid2sidMap.get(contact.cid);
					if (!TextUtils.isEmpty(sid)) {
						// Each cid still present and not deleted is struck off; what remains are
						// contacts deleted locally.
						tmpcid2sidMap.remove(contact.cid);
					}
					return !isCancelled();
				}
			}, "deleted=0", null);
			if (isCancelled()) {
				throw new UserCancelException();
			}
			if (tmpcid2sidMap.size() > 0) {


				/**
				 * NOTE:sids already handled as dup or diff, or still mapped to a
				 * contact, are only dropped from private storage
				 */
				List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
				// Both lists come from the same map, so the index location pairs each sid with its
				// own cid.
				List<Integer> deletedCids = new ArrayList<Integer>(tmpcid2sidMap.keySet());
				List<String> existSids = new ArrayList<String>(sid2cidMap
						.keySet());
				int location = 0;
				for (String sid : deletedSids) {
					if(!dupandDiffSids.contains(sid) && ! existSids.contains(sid)){
						// The sid-to-cid pair is added so that, when the server confirms the
						// delete, onSaveContact can find the cid and drop it from the mirror.
						// Example: mirror {7:"501"}, contact 7 gone, sid 501 neither dup/diff nor
						// mapped, so sid 501 is deleted on the server.
						sid2cidMap.put(sid, deletedCids.get(location));
						requestBody.delContact(Long.valueOf(sid));
					}else{
						// Sids still in use or already handled as dup or diff are only removed
						// from the mirror, not deleted on the server.
						PrivateContactData.delContactSid(mContext, deletedCids.get(location), getUserName(mContext));
					}
					location++;
				}
			}
		}
	}


	private boolean containsContactsOnCloud(){
        /**should check cloud data to check if empty for local records*/
        String cloudContactNumber = doFetchServerContactCount();
        // An empty or non-numeric count is read as "there may be data", so the checksum path is
        // kept.
        if(TextUtils.isEmpty(cloudContactNumber)||!TextUtils.isDigitsOnly(cloudContactNumber)){
            /**try all*/
            return true;
        }else{
            int total = Integer.parseInt(cloudContactNumber);
            if(total > 0){
                return true;
            }else{
                return false;
            }
        }
	}

	private boolean containsContactsOnDevice(){
		/**should check local data firstly.if none we should record that*/
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                // A row counts if it is not deleted, or if it is deleted but still carries a
                // sourceid; the walk stops at the first such row.
                if (contact.deleted != 1 || (contact.deleted == 1 && !TextUtils.isEmpty(contact.sourceid))) {
                    hasContact = true;
                    return false;
                } else {
                    return true;
                }
            }
        }, null, null);

        if(!hasContact){

        	// With no local contacts and no mirrored sids, result is set to 110 and needStart
        	// returns false.
        	if(!PrivateContactData.containsContactSid(mContext,getUserName(mContext))){
        		result = 110;
        		return false;
        	}

        	return true;

        }

        return true;

	}

	/**
	 * Holds -1 until onSaveStatus fetches the server version.
	 */
	protected long cloudVersion = -1;

	@Override
	protected boolean needCheckSum() {
		if(!containsContactsOnCloud()){
			return false;
		}
		return true;
	}

	@Override
	protected boolean needStart(){
		if(!containsContactsOnDevice()){
			return false;
		}
		return true;
	}

	@Override
	protected PhotoTask getPhotoTask() {
		return new ContactPhotoBackupTask(mContext);
	}

	@Override
	protected GroupTask getGroupTask() {
		return new GroupBackupTask(mContext);
	}

	@Override
	protected void onSaveStatus() {
		Long version = doFetchServerVersion();
		cloudVersion = version;
		// Only a positive server version is saved as the last server version.
		if(cloudVersion>0){
			ContactDButil.writeLastServerVersion(mContext, cloudVersion);
		}
	}



	/**
	 * Offset added to each step's slice; the first 5 points sit below the group step.
	 */
	private int virtualTaskProgressNumber = 5;


	@Override
	protected void notifyStepProgress(float progress) {
		// Each step owns a slice of 0..100: group 5..10, diff DB 10..25, diff net 25..35, backup
		// DB 35..60, backup net 60..80, photos 80..100. Example: backup DB at 0.5 gives 5+30+12 =
		// 47. Step 1 reports 0 and Integer.MAX_VALUE reports 100.
		switch (getProgressStep()) {

		case 1:
			notifyProgress(0);
			break;

		case STATUS_ONGOING_G_BACKUP:

			notifyProgress(virtualTaskProgressNumber + (int) (5 * progress));
			break;

		case STATUS_ONGOING_C_DIFF_DB:
			notifyProgress(virtualTaskProgressNumber + 5 + (int) (15 * progress));
			break;

		case STATUS_ONGOING_C_DIFF_NET:
			notifyProgress(virtualTaskProgressNumber + 20 + (int) (10 * progress));

			break;

		case STATUS_ONGOING_C_BACKUP_DB:
			notifyProgress(virtualTaskProgressNumber + 30 + (int) (25 * progress));

			break;

		case STATUS_ONGOING_C_BACKUP_NET:
			notifyProgress(virtualTaskProgressNumber + 55 + (int) (20 * progress));

			break;

		case STATUS_ONGOING_P_BACKUP:
			notifyProgress(virtualTaskProgressNumber + 75 + (int) (20 * progress));

			break;

		case Integer.MAX_VALUE:
			notifyProgress(100);
			break;
		}

	}

	/**
	 * Step ids run 2..7 in the order the progress slices are laid out in notifyStepProgress.
	 */
	public static final int STATUS_ONGOING_G_BACKUP = 2;
	public static final int STATUS_ONGOING_C_DIFF_DB = 3;
	public static final int STATUS_ONGOING_C_DIFF_NET = 4;
	public static final int STATUS_ONGOING_C_BACKUP_DB = 5;
	public static final int STATUS_ONGOING_C_BACKUP_NET = 6;
	public static final int STATUS_ONGOING_P_BACKUP = 7;

	/**
	 * These hooks pass the base task the step ids to use for the group, photo and checksum phases.
	 */
	@Override
	protected int getGroupProgressStauts() {
		return STATUS_ONGOING_G_BACKUP;
	}

	@Override
	protected int getPhotoProgressStauts() {
		return STATUS_ONGOING_P_BACKUP;
	}

	@Override
	protected int getChecksumDBProgressStatus() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected int getChecksumNETProgressStatus() {
		return STATUS_ONGOING_C_DIFF_NET;
	}


}
