/*
 * Restores a device's contacts from the cloud once the base task has compared checksums. Before
 * anything is fetched, duplicate contacts are linked to their server ids, local contacts the
 * server removed are deleted, and the server ids of changed and server-added contacts are
 * collected into a request posted to "v4/revert.action". Each response is walked contact by
 * contact to build batch operations that update, create or delete raw contacts, committed in
 * chunks. Newly created contacts are then bound to their server ids using the batch results. Step
 * statuses are mapped onto a 0–100 progress scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.ContactTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactRestoreTask extends ContactTask {
	/**
	 * Maps a server group id to a local group id; filled by initGroupMap and read by
	 * filterGroupFields to rewrite GROUP fields.
	 */
	private Map<String, Integer> sid2cidGroupMap = new HashMap<String, Integer>();
	/**
	 * Local ids deleted because the server deleted them. buildContactRestoreOperations skips them
	 * when matching by checksum, so the list must be filled before the first page is saved.
	 */
	private List<Integer> deletedCids = new ArrayList<Integer>();
	/**
	 * Pairs of {index of a contact's first create op in ops, numeric server id}, added by
	 * restoreAddContact and consumed and cleared by commit.
	 */
	private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>();
	/**
	 * Sum of diff and server-add counts; the denominator for the per-contact progress counted in
	 * onSaveContact.
	 */
	private int restoreTotalProgress = 0;
	private int restoreCurProgress = 0;

	public ContactRestoreTask(Context context) {
		super(context, TaskID.RestoreTaskID.CONTACT);
	}

	@Override
	protected int getGroupProgressStauts() {
		return STATUS_ONGOING_G_RESTORE;
	}

	@Override
	protected int getPhotoProgressStauts() {
		return STATUS_ONGOING_P_DIFF_DB;
	}

	@Override
	protected int getChecksumDBProgressStatus() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected int getChecksumNETProgressStatus() {
		return STATUS_ONGOING_C_DIFF_NET;
	}

	@Override
	protected boolean needCheckSum() {
		return true;
	}

	@Override
	protected boolean needStart() {
		return true;
	}

	@Override
	protected PhotoTask getPhotoTask() {
		return new ContactPhotoRestoreTask(mContext);
	}

	@Override
	protected GroupTask getGroupTask() {
		return new GroupRestoreTask(mContext);
	}

	/**
	 * Only non-deleted groups with a non-empty server id are mapped. The method runs on every
	 * saved page, and put overwrites earlier entries.
	 */
	private void initGroupMap() {
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group group, int cur, int total) {
				if (group.deleted == 0 && !TextUtils.isEmpty(group.sourceid)) {
					sid2cidGroupMap.put(group.sourceid, group.cid);
				}
				return true;
			}
		});
	}

	/**
	 * Checks for cancellation before posting. Only the first call starts the virtual network
	 * progress, because later pages find the step already passed. A JSON parse failure yields null
	 * after the virtual task stops.
	 */
	private ContactRestoreResponse doNetRequest(ContactRestoreRequest requestBody) throws BusinessException, IOException {
		ContactRestoreResponse response = null;

		if (isCancelled()) {
			throw new UserCancelException();
		}
		// 虚拟进度
		if (!isProgressStepPassed(STATUS_ONGOING_C_RESTORE_NET)) {
			setProgressStep(STATUS_ONGOING_C_RESTORE_NET);
			startVirtualNetWorkTask();
		}
		BizURIRoller roller = getURIRoller("v4/revert.action");
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			response = new ContactRestoreResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		stopVirtualNetWorkTask();
		return response;
	}

	/**
	 * Builds the request, which may already have sent and saved full pages of server-added
	 * contacts. If nothing remains, result is 0 and null is returned; otherwise the remainder is
	 * posted and returned. For example, with 2500 ids, pages at 1000 and 2000 go out during
	 * building and the last 500 go out here.
	 */
	@Override
	protected CommonSyncResponse onStartContactTask(ContactChecksumResponse checksumResponse)
            throws BusinessException, IOException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		setProgressStep(STATUS_ONGOING_C_RESTORE_DB);
		ContactRestoreRequest requestBody = buildContactRestoreRequest(checksumResponse);
		if (!requestBody.hasRestoreData()) {
			result = 0;
			return null;
		}
		ContactRestoreResponse response = doNetRequest(requestBody);
		return response;
	}

	private ContactRestoreRequest buildContactRestoreRequest(ContactChecksumResponse checksumBody)
            throws UserCancelException {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId);
		// For example, 30 diff plus 70 server-added contacts gives 100.
		restoreTotalProgress = checksumBody.contactDiffSize() + checksumBody.contactSAddSize();
		buildRestoreDup(checksumBody);
		// This runs in step STATUS_ONGOING_C_RESTORE_DB, so 0.2 reports 5+20+1=26, 0.4 reports 27
		// and 0.8 reports 29.
		notifyStepProgress(0.2f);
		buildRestoreDiff(requestBody, checksumBody);
		notifyStepProgress(0.4f);
		buildRestoreServerDeleted(checksumBody);
		notifyStepProgress(0.8f);
		buildRestoreServerAdd(requestBody, checksumBody);
		return requestBody;
	}

	/**
	 * Each bundle pairs a local cid with a server sid, and the sid is written onto that local
	 * contact so it is linked without a download. Cancelling stops the traversal, and the
	 * exception is thrown afterwards.
	 */
	private void buildRestoreDup(ContactChecksumResponse checksumBody) throws UserCancelException {
		checksumBody.traverseContactDup(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				RawContact c = new RawContact();
				c.cid = b.getInt("cid");
				c.sourceid = b.getString("sid");
				contactDao.updateContactGSid(c);
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * Collects the sids of changed contacts without a page check; they still count toward the size
	 * that triggers the first 1000-id page.
	 */
	private void buildRestoreDiff(final ContactRestoreRequest requestBody, ContactChecksumResponse checksumBody)
            throws UserCancelException {
		checksumBody.traverseContactDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				requestBody.addRawContact(b.getString("sid"));
				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * Sids with no local contact are ignored. Operations are flushed once they exceed
	 * dbCommistSize. The final flush comes after the cancel check, so a cancelled run leaves the
	 * remaining deletes unapplied.
	 */
	private void buildRestoreServerDeleted(ContactChecksumResponse checksumBody) throws UserCancelException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		checksumBody.traverseContactSDelete(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				Integer cid = sid2cidMap.get(b.getString("sid"));
				if (cid != null) {
					opDeleteCount++;
					ops.add(contactDao.newDeleteOpertion(cid));
					PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
					deletedCids.add(cid);
				}
				if (ops.size() > dbCommistSize) {
					digestDBBatchOperation(ops);
				}
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
		digestDBBatchOperation(ops);
	}

	/**
	 * The page check runs after every added sid. A false return, on cancellation or a failed page,
	 * stops the traversal.
	 */
	private void buildRestoreServerAdd(final ContactRestoreRequest requestBody, ContactChecksumResponse checksumBody)
            throws UserCancelException {
		checksumBody.traverseContactSAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				requestBody.addRawContact(b.getString("sid"));
				if (!isCancelled()) {
					if (checkOrDoPageRestoreContact(requestBody))
						return true;
				}
				return false;
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * When the request holds a nonzero multiple of 1000 ids, that page is fetched, saved and
	 * cleared. Errors set result to 1 if cancelled, otherwise 3, and return false.
	 */
	private boolean checkOrDoPageRestoreContact(ContactRestoreRequest requestBody) {
		try {
			int len = requestBody.queryRestoreSize();
			if (len > 0 && len % 1000 == 0) {
				onSaveContact(doNetRequest(requestBody));
				requestBody.clearContactArray();
			}
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
            if (isCancelled()) {
                result = 1;
            } else {
                result = 3;
            }
		}
		return false;
	}

	/**
	 * Sets the DB2 step once, then reloads the group map before filtering. Each contact is
	 * filtered, turned into operations and counted. For example, 50 of 100 reports 5+35+20=60.
	 */
	@Override
	protected void onSaveContact(CommonSyncResponse syncResponse) throws BusinessException {
		if (!isProgressStepPassed(STATUS_ONGOING_C_RESTORE_DB2)) {
			setProgressStep(STATUS_ONGOING_C_RESTORE_DB2);
		}
		initGroupMap();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Operations are committed whenever they exceed dbCommistSize. The final commit after the
		// cancel check applies the rest.
		syncResponse.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				Contact c = (Contact) bundle.get("ct");
				filterGroupFields(c);
				buildContactRestoreOperations(ops, c);
				restoreCurProgress++;
				notifyStepProgress(restoreCurProgress / (restoreTotalProgress * 1.0f));
				if (ops.size() > dbCommistSize) {
					commit(ops);
				}
				return !isCancelled();
			}
		});

		if (isCancelled()) {
			throw new UserCancelException();
		}

		commit(ops);
	}

	/**
	 * A GROUP field carries a server group id, which is replaced by the local group id or dropped
	 * if unmapped. Removal happens after the loop, because removing during the for-each would
	 * throw ConcurrentModificationException.
	 */
	protected void filterGroupFields(Contact c) {
		List<Field> fields = c.fields;
		List<Field> removedFileds = new ArrayList<Field>();
		for (Field f : fields) {
			if ("GROUP".equalsIgnoreCase(f.mimetype)) {
				f.value = sid2cidGroupMap.get(f.value);
				if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
					removedFileds.add(f);
				}
			}
		}
		for (Field rf : removedFileds) {
			fields.remove(rf);
		}
	}

	/**
	 * For add or update, a contact is matched by sid first. Failing that, it is matched by the
	 * core checksum of its fields to a local contact not deleted in this run. With no match, it is
	 * created. A delete only acts on a known sid, and other op values are ignored.
	 */
	private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact c) {
		String sid = c.sourceid;
		if ("add".equalsIgnoreCase(c.op) || "update".equalsIgnoreCase(c.op)) {
			Integer cid = sid2cidMap.get(sid);
			if (cid != null) {
				opUpdateCount++;
				restoreDiffContact(ops, c, cid);
			} else {
                Integer clientId = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder.computeCoreChecksum(c.fields));
                if (clientId != null && clientId > 0 && !deletedCids.contains(clientId)) {
                    opUpdateCount++;
                    restoreDiffContact(ops, c, clientId);
                } else {
                    opAddCount++;
                    restoreAddContact(ops, c, sid);
                }
            }
		} else if ("delete".equalsIgnoreCase(c.op)) {
			Integer cid = sid2cidMap.get(sid);
			if (cid != null) {
				opDeleteCount++;
				c.cid = cid;
				ops.add(contactDao.newDeleteOpertion(c.cid));
				PrivateContactData.delContactSid(mContext, c.cid, getUserName(mContext));
			}
		}
	}

	/**
	 * Deleting a local contact that already carries this sourceid keeps the create from producing
	 * a duplicate.
	 */
	private void restoreAddContact(List<ContentProviderOperation> ops, Contact c, String sid) {
		// 查找同sid联系人
		int cid = contactDao.queryContactCId(c.sourceid);
		if (cid > 0) {
			ops.add(contactDao.newDeleteOpertion(cid));
			PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
		}
		// The recorded index is the op count before the create ops are appended, so it points at
		// the first create op of this contact; commit() reads the new raw contact id from that
		// result's URI and binds it to this sid. Long.parseLong throws on a sid that is not numeric.
		operationIndex2SidList.add(new Long[] {(long) ops.size(), Long.parseLong(sid)});
		contactDao.buildCreateContactOpertions(ops, c);
	}

	/**
	 * Replaces the contact's text fields by deleting and recreating them, and batches the starred
	 * update. The sid is written at once rather than in the batch.
	 */
	private void restoreDiffContact(List<ContentProviderOperation> ops, Contact c, Integer cid) {
		c.cid = cid;
		contactDao.buildDeleteTextFieldsOpertions(ops, c);
		contactDao.buildCreateFieldsOpertions(ops, c);
		RawContact rawcontact = new RawContact();
		rawcontact.cid = c.cid;
		rawcontact.starred = c.starred;
		rawcontact.sourceid = c.sourceid;
		ops.add(contactDao.newUpdateOpertion(rawcontact, "starred"));// 收藏状态更新
		contactDao.updateContactGSid(rawcontact);
	}

	private void commit(List<ContentProviderOperation> ops) {
		ContentProviderResult[] results = digestDBBatchOperation(ops);
		try {
			if (results != null) {
				for (Long[] idx2sid : operationIndex2SidList) {
					Long opPosition = idx2sid[0];
					Long gsid = idx2sid[1];
					if (opPosition != null && gsid != null) {
						Integer gcid = Integer.valueOf(results[opPosition.intValue()].uri.getPathSegments().get(1));
						RawContact rawcontact = new RawContact(gcid, String.valueOf(gsid));
						contactDao.updateContactGSid(rawcontact);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			operationIndex2SidList.clear();
		}
	}

	/**
	 * Progress step ids set through setProgressStep and translated by notifyStepProgress.
	 */
	public static final int STATUS_ONGOING_G_RESTORE = 2;
	public static final int STATUS_ONGOING_C_DIFF_DB = 3;
	public static final int STATUS_ONGOING_C_DIFF_NET = 4;
	public static final int STATUS_ONGOING_C_RESTORE_DB = 5;
	public static final int STATUS_ONGOING_C_RESTORE_NET = 6;
	public static final int STATUS_ONGOING_C_RESTORE_DB2 = 7;

	public static final int STATUS_ONGOING_P_DIFF_DB = 8;
	public static final int STATUS_ONGOING_P_DIFF_NET = 9;
	public static final int STATUS_ONGOING_P_RESTORE_DB = 10;
	public static final int STATUS_ONGOING_P_RESTORE_NET = 11;
	public static final int STATUS_ONGOING_P_RESTORE_DB2 = 12;

	/**
	 * Base offset added to every mapped step.
	 */
	private int virtualTaskProgressNumber = 5;

	/**
	 * Each step fills its own band: group restore 5–10, checksum DB 10–20, checksum net 20–25,
	 * restore build 25–30, restore net 30–40, saving 40–80 and photo diff 80–100. Step 1 reports
	 * 0, Integer.MAX_VALUE reports 100, and other steps report nothing.
	 */
	@Override
	protected void notifyStepProgress(float progress) {
		switch (getProgressStep()) {
		case 1:
			notifyProgress(0f);
			break;
		case STATUS_ONGOING_G_RESTORE:
			notifyProgress(virtualTaskProgressNumber + (int) (5 * progress));
			break;
		case STATUS_ONGOING_C_DIFF_DB:
			notifyProgress(virtualTaskProgressNumber + 5 + (int) (10 * progress));
			break;
		case STATUS_ONGOING_C_DIFF_NET:
			notifyProgress(virtualTaskProgressNumber + 15 + (int) (5 * progress));
			break;
		case STATUS_ONGOING_C_RESTORE_DB:
			notifyProgress(virtualTaskProgressNumber + 20 + (int) (5 * progress));
			break;
		case STATUS_ONGOING_C_RESTORE_NET:
			notifyProgress(virtualTaskProgressNumber + 25 + (int) (10 * progress));
			break;
		case STATUS_ONGOING_C_RESTORE_DB2:
			notifyProgress(virtualTaskProgressNumber + 35 + (int) (40 * progress));
			break;
		case STATUS_ONGOING_P_DIFF_DB:
			notifyProgress(virtualTaskProgressNumber + 75 + (int) (20 * progress));
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100f);
			break;
		default:
			break;
		}
	}

	/**
	 * The server version is stored only when positive.
	 */
	@Override
	protected void onSaveStatus() {
		Long version = doFetchServerVersion();
		if (version > 0) {
			ContactDButil.writeLastServerVersion(mContext, version);
		}
	}

    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {

    }
}
