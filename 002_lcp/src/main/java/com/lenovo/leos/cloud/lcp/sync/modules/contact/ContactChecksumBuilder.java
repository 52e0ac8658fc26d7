/*
 * Computes a checksum for every raw contact and, unless turned off, removes exact duplicates and
 * folds contacts that share a name-and-phone key into one. Data rows stream through
 * ContactDataVisitor, which gathers the rows of one raw contact at a time and hands them to
 * buildOneContactChecksumRequest; saveChecksumAndMergeContact and addOrMergeContact then decide
 * whether each contact is kept, deleted or merged into an earlier one. Exact-duplicate deletions
 * wait in a queue that afterChecksum commits in batches, while name-and-phone merges are written
 * at once. The maps and lists filled along the way are instance state that nothing here resets, so
 * each build call on one instance adds to earlier results. A cancelled parent task aborts the run
 * with CancellationException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class ContactChecksumBuilder {
	/**
	 * Largest number of operations sent to the contacts provider in one applyBatch call by
	 * batchCommit.
	 */
	private static final int DB_COMMIT_SIZE = 100;
	private Context context;
	private RawContactDao contactDao;
	private GroupDao groupDao;
	private Task parentTask;
	private StepProgressListener stepProgressListener;

	/**
	 * When false, contacts are only checksummed: no duplicate is deleted and nothing is merged.
	 */
	private boolean bMergeContact = true;

	/**
	 * The group DAO is bound to the signed-in user's name, which seperateGroupIds relies on to
	 * resolve group rows.
	 */
	public ContactChecksumBuilder(Context context, Task parentTask) {
		this.context = context;
		String currentUser = LSFUtil.getUserName(context);
		contactDao = BizFactory.newRawContactDao(context);
		groupDao = new GroupDaoImpl(context, currentUser);
		this.parentTask = parentTask;
	}

	
	
	/**
	 * Stores the flag on the instance, so it also applies to later calls of the no-argument
	 * overload.
	 */
	public ChecksumResult buidChecksum(boolean bDeletedRepeatedContact) {
		bMergeContact = bDeletedRepeatedContact;
		return buidChecksum();
	}
	
	/**
	 * Checks for cancellation between the traversal and the commit, so a cancel during the last
	 * contact stops before the queued deletes are written.
	 */
	public ChecksumResult buidChecksum() {
		prepareChecksumRequest();
		validateCancel();
		return afterChecksum();
	}
	
	/**
	 * dataCids is pasted into an "in ( ... )" clause, so it must be a comma-separated list of raw
	 * contact ids; null means all contacts.
	 */
	public ChecksumResult buidChecksum(String dataCids)
	{
		prepareChecksumRequest(dataCids);
		return afterChecksum();
	}

	private ChecksumResult afterChecksum()
	{
		// Writes the logical deletes collected for exact duplicates; core-key merges were already
		// applied while traversing.
		batchCommit(deleteContactQueue);

		ChecksumResult result = new ChecksumResult();
		result.allContactChecksumObjectMap = allChecksumVOMap;

		// The result list holds full checksum codes of exact duplicates followed by core
		// name-and-phone codes of merged contacts; calling this again appends the core codes a
		// second time.
		checksumMergeGroupList.addAll(checksumLikedMergeGroupList);
		result.canBeMergedContactChecksumList = checksumMergeGroupList;
		
		return result;
	}
	
	private void prepareChecksumRequest(String dataCids) {
		try {
			List<Field> fields = new ArrayList<Field>();
			List<Field> photos = new ArrayList<Field>();

			// Grouping in the visitor needs each contact's rows to arrive together, which is why
			// the full traversal is ordered by raw_contact_id.
			if (dataCids != null) {
				String where = new StringBuilder("raw_contact_id in ( ")
						.append(dataCids).append(" )").toString();
				contactDao.traverseContactData(new ContactDataVisitor(fields,
						photos), where, null, null);
			} else {
				contactDao.traverseAllContactData(new ContactDataVisitor(
						fields, photos), "raw_contact_id");
			}

			// The visitor only flushes a contact when the next one starts, so the rows of the last
			// contact are still pending here.
			if (parentTask != null && parentTask.isCancelled()) {
				throw new CancellationException();
			}

			// Skipped when no row produced a known field, since buildOneContactChecksumRequest
			// reads fields.get(0).
			if (fields.size() > 0)
				buildOneContactChecksumRequest(fields, photos);
		} catch (RuntimeException e) {
			LogUtil.e(e);
			throw e;
		}
	}

	private void prepareChecksumRequest() {
		prepareChecksumRequest(null);
	}
	
	// 所有联系人的校验码，按联系人id索引
	private Map<Integer, CheckSumVO> allChecksumVOMap = new HashMap<Integer, CheckSumVO>();
	
	/**
	 * Inverse of allChecksumVOMap: finds which cid already holds a checksum equal to a new one;
	 * only the merge path fills it.
	 */
	private Map<CheckSumVO, Integer> revertAllChecksumVOMap = new HashMap<CheckSumVO, Integer>();

	// 校验和相同、可以合并的联系人校验码列表
	private List<String> checksumMergeGroupList = new ArrayList<String>();
	/**
	 * Logical deletes for exact duplicates, held until afterChecksum commits them through
	 * batchCommit.
	 */
	private List<ContentProviderOperation> deleteContactQueue = new ArrayList<ContentProviderOperation>();

	/**
	 * Raw contact ids deleted as duplicates or merged away, from both the queued and the immediate
	 * paths.
	 */
	private List<Integer> checksumMergedCids = new ArrayList<Integer>();
	
	// 核心字段校验码和联系人id映射
	private Map<String, Integer> coreFieldChecksumMap = new HashMap<String, Integer>();
	
	/**
	 * Core name-and-phone codes under which at least one contact was merged into another, each
	 * listed once.
	 */
	private List<String> checksumLikedMergeGroupList = new ArrayList<String>();

	/**
	 * Returned by the build calls: surviving contacts' checksums by cid, plus the codes under
	 * which duplicates were found.
	 */
	public static class ChecksumResult
	{
		public Map<Integer, CheckSumVO> allContactChecksumObjectMap;
		public List<String> canBeMergedContactChecksumList;
	}
	
	/**
	 * Shares its two lists with prepareChecksumRequest, which flushes whatever is left in them
	 * after the traversal ends.
	 */
	private class ContactDataVisitor implements RawContactDao.DataVisitor {

		private List<Field> fields;
		private List<Field> photos;

		private ContactDataVisitor(List<Field> fields, List<Field> photos) {
			this.fields = fields;
			this.photos = photos;
		}

		/**
		 * Rows whose data Field.newInstance cannot map are skipped but still let the traversal
		 * continue.
		 */
		@Override
		public boolean onVisit(Data data, int cur, int total) {
			if (parentTask != null && parentTask.isCancelled()) {
				throw new CancellationException();
			}
			Field field = Field.newInstance(data);
			if (field == null) {
				Log.d("TaskContactAdapter", "Unknown client field:" + data);
				return true;
			}
			// A change of cid against the last collected field marks the end of one contact: e.g.
			// rows with cids 5,5,8 flush contact 5 when the first 8 row arrives.
			Field last = fields.size() == 0 ? null : fields
					.get(fields.size() - 1);
			if (last != null && field.cid != last.cid) {
				buildOneContactChecksumRequest(fields, photos);
				fields.clear();
				fields.add(field);
				photos.clear();
				// The new contact's first row starts a fresh photo list, so photos.size() counts
				// only images of the current contact.
				if ("IMAGE".equals(field.mimetype))
					photos.add(field);
			} else {
				if ("IMAGE".equals(field.mimetype))
					photos.add(field);
				fields.add(field);
			}

			if (stepProgressListener != null) {
				stepProgressListener.onStepProgress(cur + 1, total, null);
			}
			// Returning false once the task is cancelled asks the DAO to stop the traversal.
			return parentTask == null ? true : !parentTask.isCancelled();
		}
	}

	/**
	 * Builds the raw contact from the first field; the copy in protoFiles keeps the visit order
	 * and the image rows, because computeChecksum sorts the list passed to it in place.
	 */
	private void buildOneContactChecksumRequest(List<Field> fields,
			List<Field> photos) {
		Field f = fields.get(0);
		RawContact rawContact = ContactUtil.buildRawContact(f);
		List<Field> protoFiles = new ArrayList<Field>(fields);
		String[] checksum = computeChecksum(rawContact, fields);
		String checkSumCode = unionCheckSumCode(checksum);
		CheckSumVO protoChecksumVo = CheckSumVO.build(rawContact, checksum,
				photos.size());
		// With merging off, only the checksum is stored and the reverse map and core map stay
		// empty.
		if(bMergeContact){
			saveChecksumAndMergeContact(rawContact, protoFiles,
				checkSumCode, protoChecksumVo);
		}else{
			allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
		}
	}

	/**
	 * An equal checksum already recorded means an exact duplicate: one of the two is queued for
	 * deletion, preferring to keep the copy that has a photo.
	 */
	private void saveChecksumAndMergeContact(RawContact rawContact,
			List<Field> protoFiles, String checkSumCode,
			CheckSumVO protoChecksumVo) {
		if (allChecksumVOMap.containsValue(protoChecksumVo)) {
			if (!checksumMergeGroupList.contains(checkSumCode))
				checksumMergeGroupList.add(checkSumCode);
			if (protoChecksumVo.photos > 0) {
				Integer cid = revertAllChecksumVOMap.get(protoChecksumVo);
				// Only when the new copy has a photo and the stored one has none is the stored one
				// deleted; in every other case the newer contact goes.
				if(cid != null && allChecksumVOMap.get(cid) != null
						&& allChecksumVOMap.get(cid).photos <= 0) {
					deleteContactQueue.add(contactDao
							.newLogicalDeleteOpertion(cid));
					checksumMergedCids.add(cid);
					allChecksumVOMap.remove(cid);
					allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
					// The reverse map keeps its existing equal key and only its value changes to
					// the kept cid.
					revertAllChecksumVOMap.put(protoChecksumVo, protoChecksumVo.cid);
					// The copy kept takes over the deleted one's name and phone key, so later
					// contacts with that key merge into a contact that stays.
					for (Map.Entry<String, Integer> core : coreFieldChecksumMap.entrySet())
						if (cid.equals(core.getValue())) core.setValue(protoChecksumVo.cid);
				} else {
					deleteContactQueue.add(contactDao
							.newLogicalDeleteOpertion(rawContact.cid));
					checksumMergedCids.add(rawContact.cid);
				}
			} else {
				deleteContactQueue.add(contactDao
						.newLogicalDeleteOpertion(rawContact.cid));
				checksumMergedCids.add(rawContact.cid);
			}
		} else {
			addOrMergeContact(protoFiles, protoChecksumVo);
		}
	}
	


	/**
	 * The result is read at indexes 0 and 1 by unionCheckSumCode, so ChecksumUtil must return at
	 * least two parts.
	 */
	public String[] computeChecksum(RawContact rawContact, List<Field> fields) {
		List<Long> groupIds = seperateGroupIds(fields);
		String checksumStr = buildChecksumString(fields, groupIds, rawContact.starred == 1);
		return ChecksumUtil.computeChecksum(checksumStr);
	}

	/**
	 * Sorting fields and group ids first makes the string, and so the checksum, independent of row
	 * order in the database.
	 */
	private String buildChecksumString(List<Field> fields, List<Long> groupIds, boolean starred) {
		Collections.sort(fields);
		Collections.sort(groupIds);
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String val = f.toString();
			// Group and image rows are left out, as are fields whose text or value is empty, so
			// each kept field adds a line "mimetype:flag:text".
			if (!"GROUP".equals(f.mimetype) && !"IMAGE".equals(f.mimetype) && !isBlank(val) && !JSONUtil.isEmpty(f.value)) {
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null)
					sb.append(f.toString());
				sb.append('\n');
			}
		}
		// The string always ends with the star state and the sorted group ids, e.g.
		// "star:true\ncategorys:3 7 " for a starred contact in groups 7 and 3.
		sb.append("star:").append(starred ? "true" : "false").append('\n');
		sb.append("categorys:");
		for (Long id : groupIds) {
			sb.append(id).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Returns the server-side sourceid of each group the contact belongs to, not the local group
	 * row id.
	 */
	private List<Long> seperateGroupIds(List<Field> finalFields) {
		List<Field> fields = new ArrayList<Field>(finalFields);
		List<Long> groupIds = new ArrayList<Long>();
		// Walks backwards so that removing an element by index does not shift the ones still to be
		// visited.
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("GROUP".equals(field.mimetype)) {
				fields.remove(i);
				try {
					// A group value that is not a number, a missing group or a non-numeric
					// sourceid is logged and that group is left out.
					int groupId = Integer.valueOf(field.value.toString());
					Group group = groupDao.queryGroup(groupId);
					if (group != null && group.sourceid != null)
						groupIds.add(Long.valueOf(group.sourceid));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if ("IMAGE".equals(field.mimetype)) {
					fields.remove(i);
				}
			}
		}
		return groupIds;
	}

	/**
	 * Joins the two checksum parts as "first$second"; the same form is used for full and core
	 * codes.
	 */
	private String unionCheckSumCode(String[] checksum) {
		StringBuilder sb = new StringBuilder();
		sb.append(checksum[0]);
		sb.append("$");
		sb.append(checksum[1]);
		return sb.toString();
	}
	
	/**
	 * fields is the contact's own copy, which computeCoreFieldChecksum strips of images;
	 * protoFields keeps images for mergeContact.
	 */
	private void addOrMergeContact(List<Field> fields, CheckSumVO protoCheckSumVo) {
		List<Field> protoFields = new ArrayList<Field>(fields);
		String[] coreCheckSum = computeCoreFieldChecksum(fields);
		// A contact without a phone gets no core key and can never be merged into or receive
		// another contact.
		if (coreCheckSum == null) {
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
			return;
		}
		String coreCheckSumCode = unionCheckSumCode(coreCheckSum);
		Integer targetCId = coreFieldChecksumMap.get(coreCheckSumCode);
		List<Field> newFields = null;
		// The first contact seen with a core key becomes its target; if the target has no rows
		// left to merge into, this contact takes over the key instead.
		if (targetCId == null||(newFields=mergeContact(protoFields, targetCId))==null) {
			coreFieldChecksumMap.put(coreCheckSumCode, protoCheckSumVo.cid);
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
		} else {
			// The merged field list starts with the target's own rows, so the rebuilt checksum is
			// stored under the target's cid and the source contact leaves the result map.
			CheckSumVO checkSumVo = getCheckSumObject(newFields);
			allChecksumVOMap.put(checkSumVo.cid, checkSumVo);
			revertAllChecksumVOMap.put(checkSumVo, checkSumVo.cid);
			
			if (!checksumLikedMergeGroupList.contains(coreCheckSumCode))
				checksumLikedMergeGroupList.add(coreCheckSumCode);
		}
	}
	
	/**
	 * Returns the cid that currently owns a core name-and-phone code, or null if no contact has
	 * it.
	 */
	public Integer getCidByCoreChecksumKey(String coreCheckSumCode) {
		return coreFieldChecksumMap.get(coreCheckSumCode);
	}
	
	/**
	 * Removes image fields from the caller's list as a side effect, through
	 * computeCoreFieldChecksum.
	 */
	public String computeCoreChecksum(List<Field> fields) {
		String[] checksum = computeCoreFieldChecksum(fields);
		if (checksum == null)
			return null;
		return unionCheckSumCode(checksum);
	}
	
	/**
	 * Null when the contact has no non-blank phone, since buildCoreFieldChecksumString then
	 * returns null and isBlank treats null as blank.
	 */
	private String[] computeCoreFieldChecksum(List<Field> fields) {
		removePhotoField(fields);
		String checksumStr = buildCoreFieldChecksumString(fields);
		if (isBlank(checksumStr))
			return null;
		return ChecksumUtil.computeChecksum(checksumStr);
	}
	
	// 核心字段为姓名和电话，没有电话时返回null
	private String buildCoreFieldChecksumString(List<Field> fields) {
		List<Field> checkFileds = new ArrayList<Field>(fields);
		// Sorting by mimetype then text, ignoring flag, gives e.g. "NAME:..\nPHONE:..\nPHONE:..\n"
		// in the same order whatever the row order or phone flags.
		Collections.sort(checkFileds,filedNoFlagComparator);
		boolean ifindPhone=false;
		StringBuilder sb = new StringBuilder();
		for (Field f : checkFileds) {
			if ("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype)) {
				String val = f.toString();
				if (!isBlank(val) && !JSONUtil.isEmpty(f.value)){
					if( "PHONE".equals(f.mimetype)){
						ifindPhone=true;
					}
				sb.append(f.mimetype).append(":");
				if (f.value != null)
					sb.append(f.toString());
				sb.append('\n');
				}
			}
		}
		if(ifindPhone)
			return sb.toString();
		return null;
	}
	
	/**
	 * Orders by mimetype, treating a null mimetype as "", then by the field's text; flag plays no
	 * part.
	 */
	private Comparator<Field> filedNoFlagComparator = new Comparator<Field>(){
		@Override
		public int compare(Field old, Field other) {
			if(other == null){
				return 1;
			}
			String tV = old.mimetype == null ? "": old.mimetype;
			String fV = other.mimetype == null ? "": other.mimetype;
			if(!tV.equals(fV)){
				return tV.compareTo(fV) ;
			}
			tV = old.toString();
			fV = other.toString();
			return tV.compareTo(fV) ;
		}
		
	};
	
	/**
	 * Walks backwards so index-based removal does not skip the element after a removed one.
	 */
	private void removePhotoField(List<Field> fields) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("IMAGE".equals(field.mimetype)) {
				fields.remove(i);
			}
		}
	}
	/**
	 * Returns the target's full field list with the new fields appended, or null when the target
	 * has no rows, in which case nothing is written.
	 */
	private List<Field> mergeContact(List<Field> fromFields, int targetContactId) {
		int srouceContactId = fromFields.get(0).cid;
		int sourceStared = fromFields.get(0)==null?0:fromFields.get(0).stared;
		
		Contact targetContact = queryTargetContact(targetContactId);
		List<Field> toFields = targetContact.fields;
		if(toFields.size() == 0)
			return null;
		String targetServerId = toFields.get(0)==null?null:toFields.get(0).sid;
		int targetStared = toFields.get(0)==null?0:toFields.get(0).stared;
		
		List<Field> addFields = new ArrayList<Field>();
		// Name and nickname are never copied, so the target keeps its own; every other source
		// field is added unless the target already has a matching one.
		for (Field fromField : fromFields) {
			if ("NAME".equalsIgnoreCase(fromField.mimetype) 
					|| "NICKNAME".equalsIgnoreCase(fromField.mimetype))
				continue;
			boolean ifind = false;
			for (Field toField : toFields) {
				if (toField.mimetype == null || toField.value == null
						|| fromField.value == null
						|| !toField.mimetype.equals(fromField.mimetype))
					continue;
				else {
					// Any image on the target counts as a match, so a source photo is only added
					// when the target has none.
					if ("IMAGE".equals(toField.mimetype)) {//只有一张图片
						ifind = true;
						break;
					} else if ("EVENT".equals(
							toField.mimetype)) {
						// Events match only with equal flags and case-insensitively equal text;
						// other types compare text alone, ignoring case and flag.
						if (fromField.flag == null
								|| !fromField.flag.equals(toField.flag))
							continue;
						else {
							if (fromField.toString().equalsIgnoreCase(
									toField.toString())) {
								ifind = true;
								break;
							}
							else continue;
						}
					} else {
						if (toField.toString().equalsIgnoreCase(
								fromField.toString())) {
							ifind = true;
							break;
						} else
							continue;
					}
				}
			}
			// Unmatched fields are re-pointed at the target's cid, server id and star state before
			// being inserted there.
			if (!ifind) {
				fromField.cid = targetContactId;
				fromField.sid = targetServerId;
				fromField.stared = targetStared;
				addFields.add(fromField);
			}
		}

		// The star is only ever added to the target, never taken away.
		boolean updateStarred = false;
		if (targetContact.starred == 0 && sourceStared == 1)
			updateStarred = true;

		return mergeContactFields(targetContactId, srouceContactId, addFields, toFields, updateStarred);
	}
	
	/**
	 * Fills a Contact from the single raw contact with this id; if none is found the returned
	 * contact has no fields.
	 */
	private Contact queryTargetContact(int targetContactId) {
		final Contact contact = new Contact();
		contactDao.traverseContact(new RawContactDao.ContactVisitor(){
			@Override
			public boolean onVisit(RawContact rawContact, List<Data> datas,
					int cur, int total) {
				contact.cid = rawContact.cid;
				contact.starred = rawContact.starred;
				contact.sourceid = rawContact.sourceid;
				for(Data data : datas){
					Field f = Field.newInstance(data);
					if(f != null)
						contact.fields.add(f);
				}
			
				// Returning false stops the traversal after the first raw contact.
				return false;
			}
		}, String.valueOf(targetContactId));
		return contact;
	}
	
	/**
	 * Inserts the new fields into the target, sets its star if asked, and logically deletes the
	 * source, all in one batch applied at once.
	 */
	private List<Field> mergeContactFields(int targetContactId,
			int srouceContactId, List<Field> addFields, List<Field> toFields, boolean updateStarred) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		if (addFields.size() > 0) {
			Contact c = new Contact();
			c.cid = targetContactId;
			c.fields.addAll(addFields);
			contactDao.buildCreateFieldsOpertions(ops, c);
			
			// Appending here makes the returned list the target's complete field set, which
			// getCheckSumObject checksums.
			toFields.addAll(addFields);
		}
		if (updateStarred) {
			RawContact rc = new RawContact();
			rc.cid = targetContactId;
			rc.starred = 1;
			ops.add(contactDao.newUpdateOpertion(
					rc, "starred"));
		}
		ops.add(contactDao.newLogicalDeleteOpertion(srouceContactId));
		checksumMergedCids.add(srouceContactId);
		
		digestDBBatchOperation(ops);
		return toFields;
	}
	
	/**
	 * Unlike buildOneContactChecksumRequest, which passes the number of images, photos here is
	 * only 0 or 1.
	 */
	private CheckSumVO getCheckSumObject(List<Field> fields) {
		
		RawContact rawContact = ContactUtil.buildRawContact(fields.get(0));
		int photos = 0;
		for (Field field : fields) {
			if ("IMAGE".equals(field.mimetype)) {
				photos = 1;
				break;
			}
		}
		String[] checksum = computeChecksum(rawContact, fields);
		return CheckSumVO.build(rawContact, checksum, photos);
	}

	/**
	 * Callers must pass an ArrayList, because applyBatch needs one and the list is cast rather
	 * than copied.
	 */
	private ContentProviderResult[] digestDBBatchOperation(
			List<ContentProviderOperation> ops) {
		// Throws before anything is written when the task has been cancelled.
		validateCancel();
		if (ops != null && ops.size() > 0) {
			try {
				ContentProviderResult[] result = context.getContentResolver()
						.applyBatch(ContactsContract.AUTHORITY,
								(ArrayList<ContentProviderOperation>) ops);
				ops.clear();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				ops.clear();
				return null;
			}
		}
		return null;
	}

	public void validateCancel() {
		if (parentTask != null && parentTask.isCancelled()) {
			throw new CancellationException();
		}
	}

	/**
	 * Splits the queue into chunks of DB_COMMIT_SIZE: 250 operations give times 2 and mod 50, so
	 * batches [0,100), [100,200) and [200,250); exactly 100 go in a single batch.
	 */
	protected void batchCommit(List<ContentProviderOperation> ops) {
		int opsLength = ops.size();
		if (opsLength > 0) {
			// Above the limit, copies of sub-ranges are sent and the queue itself is left filled;
			// at or below it, the queue is sent and cleared by digestDBBatchOperation.
			if (opsLength > DB_COMMIT_SIZE) {
				int mod = opsLength % DB_COMMIT_SIZE;
				int times = opsLength / DB_COMMIT_SIZE;
				for (int t = 0; t < times; t++)
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(
							t * DB_COMMIT_SIZE, (t + 1) * DB_COMMIT_SIZE)));
				if (mod > 0)
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(times * DB_COMMIT_SIZE,
							opsLength)));
			} else
				digestDBBatchOperation(ops);
		}
	}

	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}
	
	/**
	 * True for null, for an empty string and for a string made only of whitespace characters.
	 */
	public static boolean isBlank( String text )
    {
        int strLen;
        if( text == null || (strLen = text.length()) == 0 ) {
            return true;
        }
        for( int i = 0; i < strLen; i++ ) {
            if( !Character.isWhitespace( text.charAt( i ) ) ) {
                return false;
            }
        }
        return true;
    }
}
