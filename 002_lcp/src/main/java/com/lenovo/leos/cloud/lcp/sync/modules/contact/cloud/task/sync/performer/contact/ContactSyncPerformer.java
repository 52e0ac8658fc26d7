/*
 * Synchronises the device's contacts with the cloud in two phases that startTask runs in order:
 * backup, then restore. Backup uploads local additions, edits and deletions named by an earlier
 * checksum comparison, then stores the server-assigned sids locally. Restore removes local
 * contacts the server deleted, fetches the server's changed and new contacts, and applies them as
 * batched ContentProvider operations. Both phases send requests in pages of 1000 contacts and
 * commit database work in batches. The checksum performer passed in supplies the change lists and
 * content checksums. Progress is mapped onto one 0–100 scale, and the names of processed contacts
 * are collected and handed to the listener through getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncPerformer extends CloudTask {
    /**
     * Guards nameList, which the backup and restore visitors append to and getParams drains.
     */
    private Lock lockForNameList = new ReentrantLock();
	private List<CharSequence> nameList = new ArrayList<CharSequence>();
	/**
	 * Set to true only inside flushNameList, so that a name batch smaller than 20 can also be
	 * delivered.
	 */
	private boolean finishBuild = false;
	protected RawContactDao contactDao;

	public final static String CONTACT_CLOUD_ADD = "CONTACT_CLOUD_ADD";
	public final static String CONTACT_CLOUD_DIFF = "CONTACT_CLOUD_DIFF";
	public final static String CONTACT_CLOUD_DELETE = "CONTACT_CLOUD_DELETE";
	public final static String CONTACT_CLOUD_MERGE = "CONTACT_CLOUD_MERGE";
	public final static String CONTACT_LOCAL_MERGE = "CONTACT_LOCAL_MERGE";
	public final static String CONTACT_LOCAL_ADD = "CONTACT_LOCAL_ADD";
	public final static String CONTACT_LOCAL_DIFF = "CONTACT_LOCAL_DIFF";
	public final static String CONTACT_LOCAL_DELETE = "CONTACT_LOCAL_DELETE";

	/**
	 * Copied from the checksum performer at construction and reported unchanged as
	 * CONTACT_LOCAL_MERGE.
	 */
	private int opLocalMergeCount;
	private int opBackupDeleteCount;
	private int opBackupAddCount;
	private int opBackupUpdateCount;
	private int opCloudMergeCount;
	protected int opRestoreDeleteCount;
	private int opRestoreAddCount;
	private int opRestoreUpdateCount;
	private StepProgressListener stepProgressListener;

	/**
	 * Shared by the backup and restore paging checks: whenever the number of queued contacts
	 * reaches a positive multiple of 1000, that page is sent at once.
	 */
	private static final int CONTACT_BACKUP_PAGE_SIZE = 1000;
	/**
	 * 批量处理本地通讯录的阈值
	 */
	protected static final int CONTACT_DB_COMMIT_SIZE = 100;
	
	/**
	 * In restore, its local-delete sid list decides whether a server contact must lose its local
	 * sid mapping before it is matched.
	 */
	protected SyncChecksumRequest contactChecksumRequest;
    protected SyncChecksumResponse contactChecksumResponse;
	protected ContactChecksumPerformer checksumPerformer;
	
	private ContactChangeVerifyChecksumBuilder checksumBuilder;
	/**
	 * Reads the checksum response, request and local merge count from the performer once, here.
	 * The checksum builder is instead fetched again at each restore save.
	 */
	public ContactSyncPerformer(Context mContext, StepProgressListener stepProgressListener, ContactChecksumPerformer checksumPerformer) {
		super(mContext);
		this.contactDao = BizFactory.newRawContactDao(mContext);
		this.stepProgressListener = stepProgressListener;

		this.contactChecksumResponse = checksumPerformer.getChecksumResponse();
		this.contactChecksumRequest = checksumPerformer.getChecksumRequest();
		this.opLocalMergeCount = checksumPerformer.getLocalMergeGroupCount();
		this.checksumPerformer = checksumPerformer;
	}

	/**
	 * The cancel check between the phases stops a task cancelled during backup before any restore
	 * work starts.
	 */
	protected void startTask() throws BusinessException, IOException {
		doBackup();
		checkCancelOperation();
		doRestore();
	}
	
	/**
	 * Progress counters for the change-based backup; backupTotal is the denominator and each
	 * processed item advances backupCur.
	 */
	int backupTotal = 0;
	int backupCur = 0;
	/**
	 * Sync type 1 uploads every visible contact; any other type uploads only the checksum change
	 * lists, in the order deletes, adds, diffs. Paged uploads inside visitor callbacks cannot
	 * throw, so their failure is kept in pageBackupError and rethrown here after building.
	 */
	protected void doBackup() throws BusinessException, IOException {
		setProgressStep(ONGOING_C_SYNC_PREPARE);
		
		long startbuild = System.currentTimeMillis();
		backupTotal = getBackupCount();
		
		String deviceId = LSFUtil.getDeviceId(mContext);
		ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);
		if (contactChecksumResponse.getSyncType() == 1) {
			buildAddContactFirstBackup(requestBody);
		} else {
			buildCDeleteContactsX(requestBody, contactChecksumResponse.getContactCDel());
			buildCAddContactsX(requestBody, contactChecksumResponse.getContactCAdd());
			buildCDiffContactsX(requestBody, contactChecksumResponse.getContactCDiff());
		}
		// A stored BusinessException or IOException keeps its type; any other stored exception is
		// wrapped in a BusinessException.
		if (pageBackupError instanceof BusinessException)
			throw (BusinessException) pageBackupError;
		if (pageBackupError instanceof IOException)
			throw (IOException) pageBackupError;
		if (pageBackupError != null)
			throw new BusinessException(pageBackupError);

		// Flushed before the empty-request check, so names collected so far are delivered even
		// when no final request is sent.
		flushNameList();

		// The request can be empty when nothing changed or when the last full page was already
		// sent and cleared; result is then 0 and no request is made.
		if(!requestBody.hasBackupData()){
			result = 0;
			return;
		}

		long endbuild = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "ContactBackupRequest:" + (endbuild - startbuild));
		
		// Sends whatever is still queued after paging, then writes the server's per-contact
		// results back locally.
		ContactBackupResponse backupResponse = doBackupNetRequest(requestBody);
		long endResp = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "doBackupNetRequest:" + (endResp - endbuild));
		
		onSaveBackupedContact(backupResponse);
		Log.d("DEBUG_TAG", "onSaveBackupedContact:" + (System.currentTimeMillis() - endResp));
	}

	/**
	 * Denominator for backup progress. Example: 3 adds, 2 diffs and 5 deletes give 10, so after 4
	 * items the fraction is 0.4, which is 4 in the prepare step.
	 */
	protected int getBackupCount() {
		return contactChecksumResponse.getContactCAdd().size() + contactChecksumResponse.getContactCDiff().size()
				+ contactChecksumResponse.getContactCDel().size();
	}

	/**
	 * Progress here comes from the traversal's own cur and total, not from backupCur. The visitor
	 * passes back buildBackupContact's result.
	 */
	private void buildAddContactFirstBackup(final ContactBackupRequest request) {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
				notifyStepProgress(cur / (total * 1.0f));
				return buildBackupContact(request, contact, datas);
			}
		});
	}

	/**
	 * Deletions only queue sids in the request and do no local database work; each one still
	 * advances backup progress.
	 */
	protected void buildCDeleteContactsX(ContactBackupRequest requestBody, List<Long> sids) {
		if(sids == null || sids.size() == 0){
			return;
		}
		int total = sids.size();
		for (int i = 0; i < total; i++) {
            backupCur++;
            notifyStepProgress(backupCur * 1.0f / backupTotal);

			Long sid = sids.get(i);
			requestBody.delContact(sid);
		}
	}

	/**
	 * Maps each server sid to a local cid for the current user and keeps only positive ones. For
	 * example, sids 11 and 12 resolving to cids 5 and 0 give the filter "5". It then traverses
	 * those contacts and queues each as an update carrying its sourceid. Unlike the add path, this
	 * does not page the request.
	 */
	protected void buildCDiffContactsX(final ContactBackupRequest requestBody, List<Long> sids) throws UserCancelException {
		if(sids == null || sids.size() == 0){
			return;
		}
		StringBuilder cidsBuilder = new StringBuilder();

		// 获取关联的Cid并且要判断Cid是否真实存在
		for (Long sid : sids) {
			int cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid), getUserName(mContext));
			if(cid > 0){
				cidsBuilder.append(cid).append(",");
			}
		}
		
		if(cidsBuilder.length() ==0){
			return;
		}
		// Drops the trailing comma, turning "5,7," into "5,7"; the length check above guarantees
		// that a comma is present.
		cidsBuilder.deleteCharAt(cidsBuilder.length() - 1);
		
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                backupCur++;
                notifyStepProgress(backupCur * 1.0f / backupTotal);

				// IMAGE and GROUP fields are not uploaded. NAME fields are still sent and are also
				// recorded for the name list.
				List<Field> fields = new ArrayList<Field>();
				List<Long> groupIds = new ArrayList<Long>();
				for (Data data : datas) {
					Field field = Field.newInstance(data);
					if(field != null){
						if(!"IMAGE".equals(field.mimetype)
								&& !"GROUP".equals(field.mimetype)){
							fields.add(field);
						}
						if("NAME".equals(field.mimetype)){
							addToNameList(data.data1);
						}
					}else {
						Log.d("ContactBackupTask", "Unknown client field:" + data);
					}
				}
				requestBody.updateContact(contact.cid, (contact.starred != 0), fields, groupIds, contact.sourceid);

				// Traversal continues only until the task is cancelled.
				return !isCancelled();
			}
		}, cidsBuilder.toString());
	}

	/**
	 * 备份增加的联系人
	 * 
	 * @param request
	 * @param addCids
	 * @throws UserCancelException
	 */

	protected void buildCAddContactsX(final ContactBackupRequest request, List<Integer> addCids) throws UserCancelException {
		// addCids are local contact ids that are joined into a filter: [3, 8] gives "3,8".
		if(addCids == null || addCids.size() == 0){
			return;
		}
		StringBuilder idsBuilder = new StringBuilder();
		for (Integer cid : addCids) {
			idsBuilder.append(cid).append(",");
		}
		idsBuilder.deleteCharAt(idsBuilder.length() - 1);
		
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                backupCur++;
                notifyStepProgress(backupCur * 1.0f / backupTotal);

				return buildBackupContact(request, contact, datas);
			}
		}, idsBuilder.toString());

		// A cancel that stopped the traversal early becomes an exception here, so doBackup does
		// not go on with a partial request.
		if (isCancelled())
			throw new UserCancelException();
	}

	/**
	 * 加入到备份请求实体里
	 * 
	 * @param request
	 * @param contact
	 * @param datas
	 */
	private boolean buildBackupContact(final ContactBackupRequest request, RawContact contact, List<Data> datas) {
		// Errors while converting one contact's data are printed and swallowed, so the contact is
		// skipped without aborting the traversal. The paging check still runs afterwards.
		try {
		List<Field> fields = new ArrayList<Field>();
		List<Long> groupIds = new ArrayList<Long>();
		for (Data data : datas) {
			Field field = Field.newInstance(data);
			if(field != null){
				if(!"IMAGE".equals(field.mimetype)
						&& !"GROUP".equals(field.mimetype)){
					fields.add(field);
				}
				if("NAME".equals(field.mimetype)){
					addToNameList(data.data1);
				}
			}else {
				Log.d("ContactBackupTask", "Unknown client field:" + data);
			}
		}
		request.addContact(contact.cid, (contact.starred != 0), fields, groupIds);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Returns true only when the task is not cancelled and any due page upload succeeded.
		if (!isCancelled() && checkOrDoPageBackupContact(request))
			return true;

		return false;
	}

	/**
	 * Set only by a failed page upload that was not caused by cancellation; doBackup rethrows it
	 * after the traversals.
	 */
	private Exception pageBackupError;

	/**
	 * With 2500 queued adds, pages go out at 1000 and 2000 and are cleared each time; doBackup
	 * sends the last 500. A cancel sets result to 1. Any other failure sets result to 3 and
	 * records the error, unless the task has been cancelled by then. Either failure returns false.
	 */
	private boolean checkOrDoPageBackupContact(ContactBackupRequest requestBody) {
		try {
			int len = requestBody.queryBackupSize();
			if ((len > 0) && (len % CONTACT_BACKUP_PAGE_SIZE == 0)) {
				onSaveBackupedContact(doBackupNetRequest(requestBody));
				requestBody.clearContactArray();
			}
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			if (isCancelled())
				result = 1;
			else {
				result = 3;
				pageBackupError = e;
			}
		}
		return false;
	}

	/**
	 * The first call moves progress into the server step and starts the simulated progress thread.
	 * Later pages find the step already advanced and do not restart it.
	 */
	private ContactBackupResponse doBackupNetRequest(ContactBackupRequest requestBody) throws BusinessException, IOException {
		if(curProgressStep < ONGOING_C_SYNC_SERVER){
			setProgressStep(ONGOING_C_SYNC_SERVER);
			startVirtualNetWorkTask();
		}
		
		checkCancelOperation();

		BizURIRoller roller = getURIRoller("v5/contactbackup.action");
		String json = postForText(roller, requestBody.toBytes(), true);
		
		// Ends the simulated progress loop at its next check.
		stopVirtualNetWorkTask();

		ContactBackupResponse response = null;
		try {
			response = new ContactBackupResponse(json);
			// A non-zero result code in the response, or JSON that cannot be parsed, becomes a
			// BusinessException.
			if (response.getResult() != 0) {
				throw new BusinessException(json);
			}
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
		return response;
	}
	
	/**
	 * Polled by the virtualNetWork loop; stopVirtualNetWorkTask clears it to end that loop.
	 */
	private boolean doingNetWork = true;
	
	/**
	 * Each call creates a new single-thread executor and submits the same runnable to it.
	 */
	protected void startVirtualNetWorkTask(){
        doingNetWork = true;
		ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.execute(virtualNetWork);
    }
	
	protected void stopVirtualNetWorkTask(){
        doingNetWork = false;
    }
	
	/**
	 * Adds 0.05 to the fraction every 100 ms until the request finishes, the task is cancelled, or
	 * the fraction passes 1. In the server step a fraction of 0.5 reports 10 + 10 = 20.
	 */
	Runnable virtualNetWork = new Runnable() {
        float step = 0.05f;
        @Override
        public void run() {
            float curProgress = 0;
            while(doingNetWork && !isCancelled()){
                curProgress += step;
                if(curProgress>1){
                    curProgress = 1;
                    break;
                }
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
	 * The server reports a result per contact. On "delete", the local contact mapped to the sid is
	 * removed along with its mapping. On "add" or "update", the returned sid is stored against the
	 * returned cid. Because the server step is current, the fixed fractions 0.6 and 0.8 report 22
	 * and 26.
	 */
	protected void onSaveBackupedContact(CommonSyncResponse backupResponse) throws BusinessException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		notifyStepProgress(0.6f);
		backupResponse.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				if ("delete".equals(b.getString("op"))) {
					opBackupDeleteCount++;
					Integer cid = PrivateContactData.getContactCid(mContext, String.valueOf(b.getLong("sid")), getUserName(mContext));
					if (cid != null && cid > 0) {
                        ops.add(contactDao.newDeleteOpertion(cid));
                        PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
					}
				} else if ("add".equalsIgnoreCase(b.getString("op"))) {
					opBackupAddCount++;
					updateRawContactSID(b);
				} else if ("update".equalsIgnoreCase(b.getString("op"))) {
					opBackupUpdateCount++;
					updateRawContactSID(b);
				} 
				
				// Commits once more than 100 operations are pending. A commit failure sets result
				// to -2 and stops the traversal.
				if (ops.size() > CONTACT_DB_COMMIT_SIZE)
					try {
						digestDBBatchOperation(ops);
					} catch (BusinessException e) {
						result = -2;
						return false;
					}

				return !isCancelled();
			}

			private void updateRawContactSID(Bundle b) {
				PrivateContactData.setContactSid(mContext, b.getInt("cid"), String.valueOf(b.getLong("sid")), getUserName(mContext));
			}

		});
		notifyStepProgress(0.8f);
		// Commits what remains, or turns a cancel during traversal into UserCancelException.
		if (!isCancelled())
			digestDBBatchOperation(ops);
		else
			throw new UserCancelException();
	}

	/**
	 * Progress counters for restore. restoreCur advances for each local delete and for each
	 * contact the server returns.
	 */
	int restoreTotal = 0;
	int restoreCur = 0;
	/**
	 * Local deletes are applied first and fill deletedCids, so that checksum matching later cannot
	 * reuse a contact just removed. Diff and add sids are then queued and paged. If nothing is
	 * left queued, result is 0 and the method returns before flushNameList.
	 */
	protected void doRestore() throws BusinessException, IOException {
		setProgressStep(ONGOING_C_SYNC_RESTORE);
		final String deviceId = LSFUtil.getDeviceId(mContext);
		ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId);

		restoreTotal = getRestoreCount();

		buildSDelete(contactChecksumResponse.getContactSDel());

		buildSDiffRequest(requestBody, contactChecksumResponse.getContactSDiff());

		buildSAddRequest(requestBody, contactChecksumResponse.getContactSAdd());
		if (!requestBody.hasRestoreData()) {
			result = 0;
			return;
		}

		ContactRestoreResponse response = doRestoreNetRequest(requestBody);
		onSaveRestoreContact(response);
		flushNameList();
	}

	/**
	 * Raises finishBuild around a final progress report so that notifyProgress hands over any
	 * leftover names below 20. It then blocks the calling thread for 2 seconds.
	 */
	private void flushNameList() {
		finishBuild = true;
		notifyStepProgress(1.0f);
		finishBuild = false;
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Denominator for restore progress, covering server deletes, diffs and adds.
	 */
	protected int getRestoreCount() {
		return contactChecksumResponse.getContactSDiff().size() + contactChecksumResponse.getContactSDel().size()
				+ contactChecksumResponse.getContactSAdd().size();
	}

	/**
	 * Queues each sid and pages at 1000. A cancel is detected when a page request is built in
	 * doRestoreNetRequest.
	 */
	protected void buildSDiffRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
		if(sids == null || sids.size() == 0){
			return;
		}
		for (Long sid : sids) {
			requestBody.addRawContact(String.valueOf(sid));
			checkOrDoPageRestoreContact(requestBody);
		}
		
	}

	/**
	 * Sids without a positive local cid are skipped and do not advance progress. Each removed cid
	 * goes into deletedCids, and its sid mapping is dropped together with the delete operation.
	 */
	protected void buildSDelete(List<Long> sids) throws BusinessException {
		if(sids == null || sids.size() == 0){
			return;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Long sid : sids) {
			Integer cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid), getUserName(mContext));

			if (cid != null && cid > 0) {
                restoreCur++;
                notifyStepProgress(restoreCur * 1.0f / restoreTotal);

				opRestoreDeleteCount++;
				ops.add(contactDao.newDeleteOpertion(cid));
                PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
				deletedCids.add(cid);
			}
			if (ops.size() > CONTACT_DB_COMMIT_SIZE)
				digestDBBatchOperation(ops);
		}
		// Commits the remainder; digestDBBatchOperation returns without work when nothing is
		// pending.
		digestDBBatchOperation(ops);
	}

	protected void buildSAddRequest(ContactRestoreRequest requestBody, List<Long> sids) throws BusinessException {
		if(sids == null || sids.size() == 0){
			return;
		}
		for (Long sid : sids) {
			// Checks for cancellation before each sid, so a long add list stops promptly.
			checkCancelOperation();
			requestBody.addRawContact(String.valueOf(sid));
			checkOrDoPageRestoreContact(requestBody);
		}
		
	}

	/**
	 * Uses the same 1000-contact paging as backup. UserCancelException is caught before
	 * BusinessException, so a cancel sets result to 1 instead of being rethrown. Other
	 * BusinessExceptions propagate. Any remaining exception sets result to 1 or 3 and returns
	 * false.
	 */
	private boolean checkOrDoPageRestoreContact(ContactRestoreRequest requestBody) throws BusinessException {
		try {
			int len = requestBody.queryRestoreSize();
			if ((len > 0) && (len % CONTACT_BACKUP_PAGE_SIZE == 0)) {
				onSaveRestoreContact(doRestoreNetRequest(requestBody));
				requestBody.clearContactArray();
			}
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			if (isCancelled())
				result = 1;
			else
				result = 3;
		}
		return false;
	}

	/**
	 * Unlike the backup request, this does not start the simulated progress thread. A bad result
	 * code or unparsable JSON becomes a BusinessException carrying the raw response text.
	 */
	private ContactRestoreResponse doRestoreNetRequest(ContactRestoreRequest requestBody) throws BusinessException, IOException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		BizURIRoller roller = getURIRoller("v5/contactrevert.action");
		String json = postForText(roller, requestBody.toBytes(), true);

		ContactRestoreResponse response = null;
		try {
			response = new ContactRestoreResponse(json);
			if (response.getResult() != 0) {
				throw new BusinessException(json);
			}
		} catch (JSONException e) {
			throw new BusinessException(json);
		}
		return response;
	}

	/**
	 * Makes two passes over the response: first to collect display names, then to build the local
	 * operations. Example: with restoreTotal 200 and restoreCur 100, the fraction 0.5 reports 30 +
	 * 35 = 65.
	 */
	protected void onSaveRestoreContact(CommonSyncResponse syncResponse) throws BusinessException {
		checksumBuilder = checksumPerformer.getChecksumBuilder();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		notifyNameProgress(syncResponse);
		syncResponse.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				final Contact c = (Contact) bundle.get("ct");
				buildContactRestoreOperations(ops, c);
				
                restoreCur++;
                notifyStepProgress(restoreCur/(restoreTotal*1.0f));
                
                // Large batches go through commit, not directly to the database, so that newly
                // inserted contacts get their sids recorded.
                if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
					try {
						commit(ops);
					} catch (BusinessException e) {
						result = -2;
						return false;
					}
				}
				return !isCancelled();
			}
		});
		// Commits the remaining operations, or turns a cancel into UserCancelException.
		if (!isCancelled()) {
			commit(ops);
		} else {
			throw new UserCancelException();
		}
	}
	
	/**
	 * For each contact that is not a delete, converts every field to Data and parses the display
	 * name from the JSON value of name rows. It reports progress at the current ratio without
	 * advancing restoreCur.
	 */
	private void notifyNameProgress(CommonSyncResponse syncResponse){
		syncResponse.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				final Contact c = (Contact) bundle.get("ct");
				if (!"delete".equalsIgnoreCase(c.op)) {
					List<Field> fields = c.fields;
					for (int i = 0; i < fields.size(); i++) {
						Field f = fields.get(i);
						Data data = f.toData();
						if ("vnd.android.cursor.item/name".equals(data.mimetype)) {
							addToNameList(ContactUtil.parseContactDisplayName((JSONObject) Field.newInstance(data).value));
						}
					}
					notifyStepProgress(restoreCur/(restoreTotal*1.0f));
				}
				return !isCancelled();
			}
		});
	}

	/**
	 * Cids removed by buildSDelete during this sync; checksum matching will not target them.
	 */
	protected List<Integer> deletedCids = new ArrayList<Integer>();
	/**
	 * 元素为operationIndex和sourceId
	 * [][] = {{operationIndex, sid},{operationIndex, sid}...}  
	 */
	private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>();
	/**
	 * 操作进度继续准备
	 */
	public static final int ONGOING_C_SYNC_PREPARE = 2;
	/**
	 * 操作进度继续Service备份资料和返回备份资料
	 */
	public static final int ONGOING_C_SYNC_SERVER = 3;
	/**
	 * 操作进度继续恢复资料
	 */
	public static final int ONGOING_C_SYNC_RESTORE = 4;
	
	/**
	 * Server delete entries produce no operations. If the user deleted this sid locally, its
	 * mapping is dropped first, so the contact is matched again by content or re-added. For
	 * example, if sid 42 was deleted locally, the mapping lookup then finds nothing and the
	 * contact falls through to checksum matching. Long.valueOf requires a numeric sid.
	 */
	private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact c) {
		String sid = c.sourceid;
		// deleted entries are skipped
		if (!"delete".equalsIgnoreCase(c.op)) {
			if(contactChecksumRequest.getContactLocalDeleteSid().contains(Long.valueOf(sid))){
				PrivateContactData.delContactCid(mContext, sid, getUserName(mContext));
			}

			// An existing sid-to-cid mapping means the server contact replaces that local contact.
			Integer cid = PrivateContactData.getContactCid(mContext, sid, getUserName(mContext));

			if (cid != null && cid > 0) {
				opRestoreUpdateCount++;
				// 有对应sourceid的数据表示应该做更新操作
				restoreDiffContact(ops, c, cid);
			} else {
				// Without a mapping, a local contact whose core checksum matches the server fields
				// is updated in place; otherwise the contact is inserted.
				Integer clientId = null;
				if(checksumBuilder != null){
					clientId = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder.computeCoreChecksum(c.fields));
				}

				// only reuse a cid that was not deleted in this sync
				if (clientId != null && clientId > 0 && !deletedCids.contains(clientId)) {
					opRestoreUpdateCount++;
					// 内容相等的通讯录表示应该做更新操作
					restoreDiffContact(ops, c, clientId);
				} else {
					opRestoreAddCount++;
					restoreAddContact(ops, c, sid);
				}
			}

		}
	}

	/**
	 * The current ops size is recorded with the sid, and commit reads the result at that index as
	 * the new raw contact's URI. So the first operation buildCreateContactOpertions appends must
	 * be the raw contact insert. Example: with 7 pending operations, the pair recorded is {7, 900}
	 * for sid "900".
	 */
	private void restoreAddContact(List<ContentProviderOperation> ops, Contact c, final String sid) {
		// remove an existing raw contact with the same sourceid before inserting
		int cid = contactDao.queryContactCId(c.sourceid);
		// A raw contact that already holds this sourceid is deleted, and its mapping dropped,
		// before the insert.
		if (cid > 0) {
			ops.add(contactDao.newDeleteOpertion(cid));
            PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
		}
		
		Long[] idx2sid = new Long[2];
		idx2sid[0] = (long) ops.size();
		// Server sids are longs. A non-numeric sid throws here.
		idx2sid[1] = Long.parseLong(sid);
		operationIndex2SidList.add(idx2sid);
		
		contactDao.buildCreateContactOpertions(ops, c, new RawContactDao.DataVisitor() {
			
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				if("vnd.android.cursor.item/name".equals(data.mimetype)){
					return true;
				}
				return true;
			}
		});
	}
	
	/**
	 * Points the server contact at the local cid. It writes starred and clears the deleted and
	 * dirty flags, updates the stored sid, then deletes the existing fields that are neither group
	 * nor portrait and recreates them from the server fields. The delete must come before the
	 * create, or old and new rows would both remain.
	 */
	private void restoreDiffContact(List<ContentProviderOperation> ops, Contact c, Integer cid) {
		c.cid = cid;
		RawContact rawcontact = new RawContact();
		rawcontact.cid = c.cid;
		rawcontact.starred = c.starred;
		rawcontact.sourceid = c.sourceid;
		rawcontact.deleted = 0;
		rawcontact.dirty = 0;
		ops.add(contactDao.newUpdateOpertion(rawcontact, 
				"starred",
				"deleted",
				"dirty"));
		
		contactDao.updateContactGSid(rawcontact);
		
		contactDao.buildDeleteNotGroupPortraitFieldsOpertions(ops, c);
		contactDao.buildCreateFieldsOpertions(ops, c, new RawContactDao.DataVisitor() {
			
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				if("vnd.android.cursor.item/name".equals(data.mimetype)){
					return true;
				}
				return true;
			}
		});
	}
	
	/**
	 * After the batch runs, each recorded add pair has the new row id read from path segment 1 of
	 * its result URI; for example "raw_contacts/57" gives 57, which is stored with the sid. Errors
	 * while mapping are printed. The list is always cleared, so indexes never carry over into the
	 * next batch.
	 */
	private void commit(List<ContentProviderOperation> ops) throws BusinessException {
		ContentProviderResult[] results = digestDBBatchOperation(ops);
		try{
			if (results == null)
				return;
			for (Long[] idx2sid : operationIndex2SidList) {
				Long opPosition = idx2sid[0];
				Long gsid = idx2sid[1];
				if(opPosition == null || gsid == null){
					continue;
				}
				Integer gcid = Integer.valueOf(results[opPosition.intValue()].uri.getPathSegments().get(1));
				
				RawContact rawcontact = new RawContact(gcid, String.valueOf(gsid));
				contactDao.updateContactGSid(rawcontact);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			operationIndex2SidList.clear();
		}
	}

	/**
	 * Appends a gzip query to the action path: "v5/contactbackup.action" becomes
	 * "v5/contactbackup.action?gzip=true". It uses the contact server address and the current
	 * Lenovo ID.
	 */
	protected BizURIRoller getURIRoller(String buzzURL) {
		String requestUrl = buzzURL + "?" + "gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl, lenovoId, "contact.cloud.example");
		return roller;
	}

	/**
	 * Returns null for an empty list without touching the database; commit treats null as nothing
	 * to map.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) throws BusinessException {
		if (ops.size() == 0)
			return null;
		return ContactDButil.commitOperations(mContext, ops);
	}

	/**
	 * Appends under the same lock that getParams uses when it copies and clears the list.
	 */
	private void addToNameList(String name) {
		lockForNameList.lock();
		try{
			nameList.add(name);
		}finally{
			lockForNameList.unlock();
		}
	}

	/**
	 * Adds the eight operation counters. The name list is copied out and cleared only when it
	 * holds exactly 20 names, or holds any names while finishBuild is set. For example, 7 names
	 * remaining at flushNameList are all delivered then.
	 */
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt(CONTACT_CLOUD_ADD, opBackupAddCount);
		bundle.putInt(CONTACT_CLOUD_DIFF, opBackupUpdateCount);
		bundle.putInt(CONTACT_CLOUD_DELETE, opBackupDeleteCount);
		bundle.putInt(CONTACT_CLOUD_MERGE, opCloudMergeCount);

		bundle.putInt(CONTACT_LOCAL_ADD, opRestoreAddCount);
		bundle.putInt(CONTACT_LOCAL_DIFF, opRestoreUpdateCount);
		bundle.putInt(CONTACT_LOCAL_DELETE, opRestoreDeleteCount);
		bundle.putInt(CONTACT_LOCAL_MERGE, opLocalMergeCount);

		lockForNameList.lock();
		try{
			if (nameList.size() == 20 || (nameList.size() > 0 && finishBuild)) {
				bundle.putCharSequenceArrayList("CONTACT_NAME_LIST", new ArrayList<CharSequence>(nameList));
				nameList.clear();
			}
		}finally{
			lockForNameList.unlock();
		}
		return bundle;
	}

	/**
	 * Maps a phase fraction to an overall percent: prepare covers 0–10, server 10–30 and restore
	 * 30–100. Step 1 reports 0 and Integer.MAX_VALUE reports 100. The casts truncate, so prepare
	 * at 0.57 reports 5.
	 */
	public void notifyStepProgress(float progress) {
		switch (getProgressStep()) {
		case 1:
			notifyProgress(0f);
			break;
		case ONGOING_C_SYNC_PREPARE:
			notifyProgress((int) (progress * 10f));
			break;
		case ONGOING_C_SYNC_SERVER:
			notifyProgress(10 + (int) (progress * 20f));
			break;
		case ONGOING_C_SYNC_RESTORE:
			notifyProgress(30 + (int) (progress * 70f));
			break;
		case Integer.MAX_VALUE:
			notifyProgress(100f);
			break;
		}
	}
    
	/**
	 * Without a listener, progress goes to CloudTask. With one, the percent is reported out of
	 * 100, and a params bundle flagged CONTACT_FORCE_NOTIFY is attached only when a name batch is
	 * ready; otherwise the bundle is null.
	 */
	protected void notifyProgress(float current) {
		if(stepProgressListener == null){
			super.notifyProgress(current);
		}else{
			Bundle bundle = null;
			if (nameList.size() == 20 || (nameList.size() > 0 && finishBuild)) {
				bundle = getParams();
				bundle.putBoolean("CONTACT_FORCE_NOTIFY", true);
			}
			stepProgressListener.onStepProgress((int) current, 100, bundle);
		}
	}
    
	/**
	 * Steps only move forward. Before switching, the current step is reported complete; for
	 * example, leaving the server step reports 30. Moving to Integer.MAX_VALUE reports 100 once
	 * more after switching.
	 */
	protected void setProgressStep(int progressStep) {
		if (progressStep > curProgressStep) {
			notifyStepProgress(1);
			curProgressStep = progressStep;
			if(curProgressStep == Integer.MAX_VALUE){
				notifyStepProgress(1);
			}
		}
	}

    /**
     * Overridden with an empty body, so this task records nothing through this hook.
     */
    @Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {
	}
}
