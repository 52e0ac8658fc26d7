/*
 * Restores contacts from a package file on the SD card into the device contacts provider.
 * startTask resolves the file path, builds checksums of the local contacts, then reads the file
 * entry by entry, parsing each entry as JSON and importing its groups before its contacts. Groups
 * are matched by title through groupName2Id. A contact is skipped when its checksum equals a local
 * one, rewritten when its core checksum maps to a local contact id, and created otherwise.
 * Operations are gathered in lists and applied in batches, and cancellation is checked between
 * items.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol.ContactExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSDCardRestoreTask extends ContactSDCardTask {
    /**
     * Pending operations are flushed once a list holds more than this many, so a batch can exceed
     * it by the operations of the last item added.
     */
    private static final int DFT_DB_COMMIT_SIZE = 50;
    private static final int COUNT_PROGRESS = 100;
    private PackageFileReader reader;
    private String fileName = null;
    public static final String CONTACT_RESTORE_FILE_FULL_PATH = "contactRestoreFileFullPath";

    public ContactSDCardRestoreTask(Context context, String fileName) {
        super(context, TaskID.RestoreTaskID.CONTACT);
        this.fileName = fileName;
    }

    /**
     * The finally block records a tracking event on every exit, including the early return for an
     * empty name and an escaping exception; result then holds whatever value it had reached.
     */
    protected void startTask() throws BusinessException, IOException {
        startTime = System.currentTimeMillis();
        try {
            beforeTask();
            // Must run before the emptiness check, since it may fill fileName from
            // problemResolver.
            validateRestoreFile();

            if (TextUtils.isEmpty(fileName)) {
                result = 505;
                return;
            }
            reader = new PackageFileReader(fileName);
            if (reader.existsFile() == false) {
                result = 8;
            } else {
                // Local checksums are built before any import, because importOneContact compares
                // against allChecksumVOMap and buildContactRestoreOperations looks up core
                // checksums in checksumBuilder.
                buildContactChecksum(mContext);
                importContactFromFile();
                // A cancelled run overrides the result code; otherwise the value already held is
                // kept.
                result = isCancelled() ? 1
                        : result;
            }
        } finally {
            endTime = System.currentTimeMillis();
            cost = System.currentTimeMillis() - startTime;
            reaperRecord("LCPContact", "SDCARD_CONTACT_RESTORE",
                    LSFUtil.getUserName(mContext), result, cost, "1",
                    opAddCount + opDeleteCount + opUpdateCount);
        }
    }

    /**
     * Asks problemResolver for a path only when none was passed in; without a resolver the name
     * stays empty and startTask stops early.
     */
    private void validateRestoreFile(){
        if(TextUtils.isEmpty(fileName)){
            if(problemResolver != null){
                fileName = (String)problemResolver.resolve(CONTACT_RESTORE_FILE_FULL_PATH, null);
            }
        }
    }
    
    private void importContactFromFile() throws BusinessException, IOException {
        // Throwing UserCancelException from the callback ends the read of the remaining entries.
        reader.read(new PackageFileReader.ReaderCallback() {
            public void onReadEntry(String entryContent)
                    throws UserCancelException {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                importContactFromJson(entryContent);
            }
        });
    }

    private void importContactFromJson(String jsonContent) {
        ContactExportResult result = new ContactExportResult(jsonContent);
        // Groups go first so that group fields of contacts in the same entry find their ids in
        // groupName2Id.
        importGroups(result);
        importContacts(result);
    }

    /**
     * Maps group title to group id; loadGroupMap refills it without clearing it, and a later group
     * with the same title overwrites the earlier id.
     */
    Map<String, Integer> groupName2Id = new HashMap<String, Integer>();

    private void loadGroupMap() {
        // The visitor stops the traversal as soon as the task is cancelled.
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            public boolean onVisit(Group group, int cur, int total) {
                groupName2Id.put(group.title, group.cid);
                return !isCancelled();
            }
        });
        // After the map is reloaded, a clear-deleted-groups operation is applied at once as its
        // own batch.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(groupDao.newClearDeletedGroups());
        digestDBBatchOperation(ops);
    }

    private void importGroups(ContactExportResult result) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        loadGroupMap();
        result.traverseGroups(new ContactProtocol.Visitor() {
            public boolean onVisit(Bundle bundle) {
                importOneGroup(bundle, ops);
                // For example, once 51 operations are queued they are applied together, and the
                // list, cleared by digestDBBatchOperation, starts filling again.
                if (ops.size() > DFT_DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
        });

        // Flushes the operations left below the threshold after the last group.
        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
    }

    protected void importOneGroup(Bundle bundle,
            List<ContentProviderOperation> ops) {
        // Only titles absent from groupName2Id get a create operation; existing groups are left as
        // they are.
        String title = bundle.getString("n");

        Integer cid = groupName2Id.get(title);
        if (cid == null) {
            Group g = new Group();
            g.title = title;

            ops.add(groupDao.newCreateOpertion(g));
        }

    }

    private void importContacts(ContactExportResult result) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Reloaded here so groups created by importGroups for this entry are in the map.
        loadGroupMap();
        result.traverseContacts(new ContactProtocol.Visitor() {
            public boolean onVisit(Bundle bundle) {
                importOneContact(bundle, ops);

                if (ops.size() > DFT_DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }

                return !isCancelled();
            }

        });

        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
    }

    /**
     * Counts contacts handled so far and is shared by every entry read in one run.
     */
    int currentProgress = 0;

    private void importOneContact(Bundle bundle,
            List<ContentProviderOperation> ops) {

        Contact c = (Contact) bundle
                .get("ct");
        int total = bundle.getInt("local_number");
        currentProgress++;

        // For example, contact 3 of 12 gives 300 / 12 = 25, which notifyMainProgress turns into 20
        // + 20 = 40.
        notifyMainProgress((currentProgress * COUNT_PROGRESS) / total);

        // Group titles become ids before the checksum is computed, so the checksum sees the values
        // that would be written.
        filterGroupFields(c);

        CheckSumVO protoChecksumVo = computeImportChecksum(c);
        // Skips a contact equal, by CheckSumVO's equals, to any checksum built for a local
        // contact.
        if (allChecksumVOMap.containsValue(protoChecksumVo) == false) {
            buildContactRestoreOperations(ops, c);
        }
    }

    private CheckSumVO computeImportChecksum(Contact c) {
        // Only starred is copied; sourceid and cid stay at their defaults, and the photo count is
        // zero because an empty list is passed.
        RawContact rawContact = new RawContact();
        rawContact.starred = c.starred;

        String[] checksum = checksumBuilder
                .computeChecksum(rawContact, c.fields);

        return buildCheckSumVO(rawContact, checksum, Collections.<Field>emptyList());
    }

    private CheckSumVO buildCheckSumVO(RawContact rawcontact, String[] checksum,
            List<Field> photos) {
        CheckSumVO checksumObj = new CheckSumVO();
        // Expects checksum to hold at least two entries, read as alger and crc in that order.
        checksumObj.alger = checksum[0];
        checksumObj.crc = checksum[1];
        checksumObj.sid = rawcontact.sourceid;
        checksumObj.cid = rawcontact.cid;
        checksumObj.photos = photos.size();

        return checksumObj;
    }

    protected void filterGroupFields(Contact c) {
        List<Field> fields = c.fields;
        List<Field> removedFileds = new ArrayList<Field>();
        // Fields to drop are collected and removed after the loop, since removing from the list
        // inside the for-each would throw ConcurrentModificationException.
        for (Field f : fields) {
            if ("GROUP".equalsIgnoreCase(f.mimetype)) {
                String title = (String) f.value;
                f.value = groupName2Id.get(title);
                // A title with no known id creates the group at once, outside any batch, and
                // reloads the map to get its id; if the id is still missing, the field is dropped.
                if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
                    Group g = new Group();
                    g.title = title;
                    groupDao.createGroup(g);
                    loadGroupMap();
                    f.value = groupName2Id.get(title);
                    if (f.value == null
                            || TextUtils.isEmpty(f.value.toString())) {
                        removedFileds.add(f);
                    }
                }
            }
        }
        for (Field rf : removedFileds) {
            fields.remove(rf);
        }
    }

    private void buildContactRestoreOperations(
            List<ContentProviderOperation> ops, Contact c) {

        String coreChecksumKey = checksumBuilder
                .computeCoreChecksum(new ArrayList<Field>(c.fields));

        Integer clientId = checksumBuilder
                .getCidByCoreChecksumKey(coreChecksumKey);

        // A positive id means a local contact shares the core checksum, so that contact is
        // rewritten and counted as an update; otherwise a new contact is created and counted as an
        // add.
        if (clientId != null && clientId > 0) {
            opUpdateCount++;
            restoreDiffContact(ops, c, clientId);
        } else {
            opAddCount++;
            restoreAddContact(ops, c);
        }

    }

    private void restoreAddContact(List<ContentProviderOperation> ops, Contact c) {
        // A contact without fields gets one PHONE field holding a single space, so the create
        // operations still carry a data row.
        if (c.fields.size() == 0) {
            Field f = Field.newInstance("PHONE");
            f.value = " ";
            c.fields.add(f);
        }
        contactDao.buildCreateContactOpertions(ops, c);
    }

    private void restoreDiffContact(List<ContentProviderOperation> ops,
            Contact c, Integer cid) {
        // Setting cid makes the following operations target the matched local contact.
        c.cid = cid;

        // delete all field
        contactDao.buildDeleteAllFieldsOpertions(ops, c);

        // Create all fields
        contactDao.buildCreateFieldsOpertions(ops, c);

        // update is-starred
        RawContact rawcontact = new RawContact();
        rawcontact.cid = c.cid;
        rawcontact.starred = c.starred;

        // Starred is updated on the raw contact separately from the fields; applyBatch runs the
        // list in order, so the deletes above precede the creates.
        ops.add(contactDao.newUpdateOpertion(rawcontact,
                "starred"));
    }

    /**
     * With a resolver, temporary files are checked at the resolved path rather than at the
     * fileName passed to the constructor; without one, a null path is passed.
     */
    protected void beforeTask() throws IOException {
        if(problemResolver != null){
            SDCardBackupUtil.detectTmpFile(mContext, (String)problemResolver.resolve(CONTACT_RESTORE_FILE_FULL_PATH, null));
        }else{
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

}
