/*
 * Syncs which groups each contact belongs to between the device's contacts store and the server,
 * matching contacts by their server id (sid) and groups by title. startTask loads every local
 * group into two cid/title maps, then walks all group_membership rows to build a sid-to-titles
 * map, then backs up local titles to the server and applies the server's titles locally. Backup
 * and restore both read these shared maps, and restore adds any groups it creates to them. After
 * that, a background thread deletes local groups that no membership row refers to. Progress for
 * each step is mapped into a 0–100 range, and the current step only ever moves forward.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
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
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.GroupV2RestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.GroupMembership;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CloudTask whose progress goes to a StepProgressListener when one is given; restore writes are
 * batched as ContentProviderOperations.
 */
public class GroupV2SyncPerformer extends CloudTask{
    protected static final String TAG = "GroupV2SyncPerformer";
    /**
     * In saveGroups, pending operations are committed before the traversal ends once there are
     * more than this many, for example at 51.
     */
    protected static final int DB_COMMIT_SIZE = 50;
    /**
     * Supplies the group id lists used by this class: server-added and server-changed sids for
     * restore, and client-changed sids for backup.
     */
    protected SyncChecksumResponse groupChecksumResponse;
    /**
     * Supplies the sync type, where 1 selects a full backup, and the list of contacts added on the
     * client.
     */
    protected SyncChecksumResponse contactChecksumResponse;
    private StepProgressListener stepProgressListener;
    private GroupDao groupDao;
    private RawContactDao contactDao;
    /**
     * Maps a contact's sid to the titles of its local groups, in membership-row order. A title can
     * repeat, or be null when the membership's group cid was not loaded into groupCid2TitleMap.
     */
    private Map<String, List<String>> sid2TitlesMap;
    private Map<Integer, String> groupCid2TitleMap;
    /**
     * Built from the same traversal as groupCid2TitleMap. When two groups share a title, the cid
     * visited last is the one kept.
     */
    private Map<String, Integer> groupTitle2CidMap;
    public GroupV2SyncPerformer(Context mContext, StepProgressListener stepListener,
                                SyncChecksumResponse contactChecksumResponse,
                                SyncChecksumResponse groupChecksumResponse) {
        super(mContext);
        stepProgressListener = stepListener;
        this.contactChecksumResponse = contactChecksumResponse;
        this.groupChecksumResponse = groupChecksumResponse;
        
        // The username is resolved once and passed to GroupDaoImpl, while sid lookups elsewhere
        // use getUserName or currentUser.
        String username = getUserName(mContext);
        contactDao = BizFactory.newRawContactDao(mContext);
        groupDao = new GroupDaoImpl(mContext, username);
        sid2TitlesMap = new HashMap<String, List<String>>();
        groupCid2TitleMap = new HashMap<Integer, String>();
        groupTitle2CidMap = new HashMap<String, Integer>();
    }

    /**
     * The maps must be filled before startSubTask, because backup and restore read them instead of
     * querying the database again.
     */
    protected void startTask() throws BusinessException, IOException {
        setProgressStep(ONGOING_SYNC_PREPARE);
        long loadstart = System.currentTimeMillis();
        loadAllGroup();
        long loadend = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "loadAllGroup:" + (loadend - loadstart));
        initSidCid2Titles();
        Log.d("DEBUG_TAG", "initSid2Titles:" + (System.currentTimeMillis() - loadend));
        startSubTask();
        
        // checkDelEmptyGroup returns true, so the cleanup thread is started on every run.
        // startTask returns without waiting for it to finish.
        if(checkDelEmptyGroup()){
            syncDeleteEmptyGroup();
        }   
    }
    
    /**
     * Runs on its own thread, so any Exception or Error is only logged and never reaches the
     * caller. Its progress calls use whatever step is current when they run.
     */
    private void syncDeleteEmptyGroup(){
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    // Starts out holding every group, and groups that any membership row refers to
                    // are removed from it. Whatever remains is deleted.
                    HashMap<Integer,String> emptyGroupMap = new HashMap<Integer, String>();
                    loadDbGroup(emptyGroupMap);
                    removeExistGroupId(emptyGroupMap);
                    deleteGroupByIds(emptyGroupMap);
                }catch (Exception e) {
                    LogUtil.e(e);
                }catch (Error e) {
                    LogUtil.e(e);
                }
            }
            
            private void deleteGroupByIds(Map<Integer,String> emptyGroupMap){
                Set<Integer> keys = emptyGroupMap.keySet();
                // The int array is sized to the map, so an empty map passes a zero-length array to
                // deleteGroups.
                int[] ids = new int[keys.size()]; 
                int count=0;
                for(Integer keyId : keys){
                    ids[count++] = keyId;
                }
                groupDao.deleteGroups(ids);
            }
            
            private void loadDbGroup(final Map<Integer,String> emptyGroupMap){
                groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
                    @Override
                    public boolean onVisit(Group group, int cur, int total) {
                        // The cid is the key, and the title is only carried along with it.
                        emptyGroupMap.put(group.cid, group.title);
                        return true;
                    }
                });
            }
            
            private void removeExistGroupId(final Map<Integer,String> emptyGroupMap){
                // Uses the same selection as initSidCid2Titles, so only membership rows with a
                // group id are seen.
                final String where = "mimetype = ? and data1 is not null ";
                final String[] whereArg = new String[]{"vnd.android.cursor.item/group_membership"};
                contactDao.traverseContactData(new RawContactDao.DataVisitor() {
                            @Override
                            public boolean onVisit(Data data, int cur, int total) {
                                notifyStepProgress(1.0f * cur / total);
                                String groupId = data.data1;
                                // A row whose data1 is empty or not made of digits marks no group
                                // as used.
                                if (TextUtils.isEmpty(groupId) || !TextUtils.isDigitsOnly(groupId)) {
                                    return true;
                                }
                                // A digit string too large for an int makes valueOf throw, which
                                // run() logs, and the cleanup then ends before deleting anything.
                                Integer cid = Integer.valueOf(groupId);
                                emptyGroupMap.remove(cid);
                                return true;
                            }
                        }, where, whereArg, null);
            }
        });
        
        thread.start();
    }
    
    /**
     * Backup runs before restore, and subclasses may override this order.
     */
    protected void startSubTask() throws IOException, BusinessException {
        doBackup();
        doRestore();
    }
    
    
    private void loadAllGroup(){
        groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int cur, int total) {
                // Both maps are filled in the same pass so that lookups agree in both directions.
                groupCid2TitleMap.put(group.cid, group.title);
                groupTitle2CidMap.put(group.title, group.cid);
                // The visitor result is !isCancelled(), so a cancellation is passed back to the
                // traversal on the next group visited.
                return !isCancelled();
            }
        });
    }
    
    private void initSidCid2Titles() {
        final String where = "mimetype = ? and data1 is not null ";
        final String[] whereArg = new String[]{"vnd.android.cursor.item/group_membership"};
        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                // The progress fraction is cur/total of the rows visited, reported within the
                // prepare step.
                notifyStepProgress(1.0f * cur / total);
                buildGroupCheckSum(data);
                return true;
            }

            private void buildGroupCheckSum(Data data) {
                // The sid is looked up once for each membership row, and rows whose raw contact
                // has no sid (not yet on the server) are left out.
                String sid = PrivateContactData.getContactSid(mContext, data.rawContactId, getUserName(mContext));
                if (TextUtils.isEmpty(sid)) {
                    return;
                }
                
                putSidAndGroup(data, sid);
            }

            private void putSidAndGroup(Data data, String sid) {
                String groupId = data.data1;
                if (TextUtils.isEmpty(groupId) || !TextUtils.isDigitsOnly(groupId)) {
                    return;
                }
                
                Integer cid = Integer.valueOf(groupId);
                // This may be null when data1 names a group that loadAllGroup did not see, and the
                // null is still added to the list.
                String title = groupCid2TitleMap.get(cid);
                List<String> titlesBySid = sid2TitlesMap.get(sid);
                if (titlesBySid == null) {
                    titlesBySid = new ArrayList<String>();
                }
                // A contact with two rows for the same group gets that title twice.
                titlesBySid.add(title);
                sid2TitlesMap.put(sid, titlesBySid);
            }
        }, where, whereArg, null);
        
    }

    /**
     * Progress counters for the restore phase. They are instance fields and are not reset between
     * calls.
     */
    int restoreTotal = 0;
    int restoreCur = 0;
    /**
     * Builds the restore request from the server-added sids, then the server-changed ones, then
     * whatever the subclass hook adds. For example, add [5,7] and changed [9] give ct_cg [5,7,9]
     * and restoreTotal 3. With nothing to restore, no request is sent.
     */
    protected void doRestore() throws IOException, BusinessException {
        setProgressStep(ONGOING_SYNC_RESTORE);
        JSONArray allRestoreGroups = new JSONArray();
        

        List<Long> sAddIds = groupChecksumResponse.getGroupSAdd();
        appendRestoreSids2Json(sAddIds, allRestoreGroups);
        
        List<Long> sDiffIds = groupChecksumResponse.getGroupSDiff();
        appendRestoreSids2Json(sDiffIds, allRestoreGroups);
        
        buildSubRestoreRequest(allRestoreGroups);

        if (allRestoreGroups.length() == 0) {
            return;
        }
        // Used only as the denominator for save progress. The number of bundles in the response
        // may differ from it.
        restoreTotal = allRestoreGroups.length();
        
        JSONObject backupReq = new JSONObject();
        try {
            backupReq.put("ct_cg", allRestoreGroups);
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
        
        GroupV2RestoreResponse groupV2RestoreResponse = doRestoreGroupCompare(backupReq);
        // doRestoreGroupCompare returns null when the body fails to parse, which is reported as a
        // BusinessException.
        if (groupV2RestoreResponse == null) {
            throw new BusinessException("group restore response parse failed");
        }
        // Any result other than 0 aborts the restore before anything is saved.
        if (groupV2RestoreResponse.getResult() != 0) {
            throw new BusinessException(groupV2RestoreResponse.toString());
        }
        
        saveGroups(groupV2RestoreResponse);
    }


    /**
     * For each server bundle (a "sid" and its "cg" titles), titles found both locally and on the
     * server are left alone, server-only titles get a membership insert, and local-only titles get
     * a membership delete. For example, local [A,B] and server [B,C] leave B alone, add C and
     * delete A.
     */
    private void saveGroups(GroupV2RestoreResponse groupV2RestoreResponse) throws BusinessException {
        setProgressStep(ONGOING_SYNC_RESTORE_SAVE);
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        groupV2RestoreResponse.traverseGroup(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                restoreCur++;
                notifyStepProgress(1.0f * restoreCur / restoreTotal);
                try {
                    String sid = bundle.getString("sid");
                    
                    List<String> existGroupTitles = new ArrayList<String>();
                    if (sid2TitlesMap.get(sid) != null) {
                        // The list is copied so that the removals below do not change the shared
                        // sid2TitlesMap.
                        existGroupTitles = new ArrayList<String>(sid2TitlesMap.get(sid));
                    }

                    
                    ArrayList<String> serverGroupTitles = bundle.getStringArrayList("cg");
                    for (String title : serverGroupTitles) {
                        try {
                            Integer groupId =  groupTitle2CidMap.get(title);
                            // A cached cid of 0 is treated the same as a missing group, and a new
                            // group with this title is created.
                            if (groupId == null || groupId == 0) {
                                Group group = new Group();
                                group.title = title;
                                Uri groupUri = groupDao.createGroup(group);
                                // The new group's row id comes from the returned Uri. It is cached
                                // in both maps so later contacts reuse it instead of creating it
                                // again.
                                groupId = Integer.valueOf(String.valueOf(ContentUris.parseId(groupUri)));
                                groupCid2TitleMap.put(groupId, title);
                                groupTitle2CidMap.put(title, groupId);
                            }
                            
                            if (existGroupTitles.contains(title)) { //本地已经有,服务器也有，不处理
                                // Only one occurrence is removed, so local [A,A] with server [A]
                                // still leaves one A to be deleted below. What remains here is the
                                // list of titles to delete.
                                existGroupTitles.remove(title);
                                continue;
                            }
                            
                            //本地没有,服务器却有,增加联系人分组关系
                            buildAddGroupRelationOperation(ops, sid, groupId);
                            
                        } catch (Exception e) {
                            // A failure on one title is logged, and the remaining titles of the
                            // same contact are still processed.
                            LogUtil.e(e);
                        }
                    }
                    
                    // The raw contact id is resolved once for all of this contact's deletions.
                    int rawContactId = PrivateContactData.getContactCid(mContext, sid, currentUser);
                    for (String deleteTitle:existGroupTitles){
                        Integer groupId =  groupTitle2CidMap.get(deleteTitle);
                        // Titles with no known cid, including null titles, produce no delete.
                        if(groupId == null)
                            continue;
                        
                        contactDao.buildDeleteGroupFieldsOpertions(ops, String.valueOf(rawContactId), String.valueOf(groupId));
                    }
                    // A commit in the middle of the traversal keeps the batch size bounded while
                    // many contacts are processed.
                    if (ops.size() > DB_COMMIT_SIZE) {
                        ContactDButil.commitOperations(mContext, ops);
                    }
                } catch (BusinessException e) {
                    // A BusinessException or Error marks the task result as 2, but the traversal
                    // still continues with the next bundle.
                    result = 2;
                } catch (Error e) {
                    result = 2;
                }
                return !isCancelled();
            }
            
            // Resolves the local raw contact from the sid and queues one GroupMembership field
            // insert that points at groupId.
            private void buildAddGroupRelationOperation(List<ContentProviderOperation> ops, String sid, long groupId) {
                Contact contact = new Contact();
                contact.cid = PrivateContactData.getContactCid(mContext, sid, currentUser);
                GroupMembership group = new GroupMembership();
                group.value = groupId;
                contact.fields.add(group);
                contactDao.buildCreateFieldsOpertions(ops, contact);
            }
        });
        
        
        // Cancellation is checked before the final commit, so operations not yet committed are
        // dropped and UserCancelException is thrown.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        if (ops.size() > 0) {
            ContactDButil.commitOperations(mContext, ops);
        }
    }

    /**
     * Posts the gzip request to categoryrevert. Progress 0.8 in the restore step shows as 40+8=48.
     */
    private GroupV2RestoreResponse doRestoreGroupCompare(JSONObject backupReq) throws IOException{
        LenovoId lenovoId =  LcpConfigHub.init(mContext).getLenovoId();

        String requestUrl = "v5/categoryrevert.action?gzip=true";
        BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl, lenovoId, "contact.cloud.example");
        notifyStepProgress(0.8f);
        String json = postForText(roller, backupReq.toString().getBytes("UTF-8"), true);
        GroupV2RestoreResponse response = null;
        try {
            // A body that does not parse leaves the response null, which doRestore turns into a
            // BusinessException.
            response = new GroupV2RestoreResponse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;  
    }
    
    /**
     * Extension point for subclasses. By default it adds nothing.
     */
    protected void buildSubRestoreRequest(JSONArray allRestoreGroups) {}

    

    /**
     * Appends the sids as plain numbers, not objects. A null or empty list adds nothing.
     */
    protected void appendRestoreSids2Json(List<Long> sAddIds,
            JSONArray allRestoreGroups) {
        if(sAddIds == null || sAddIds.isEmpty()){
            return;
        }
        
        for(Long sid : sAddIds){
            allRestoreGroups.put(sid);
        }        
    }
    
    /**
     * backupTotal is the denominator for appendSids2Json and appendCids2Json, and backupCur is
     * shared by both, so their progress adds up across the two lists.
     */
    int backupTotal = 0;
    int backupCur = 0;
    
    /**
     * Sync type 1 sends every sid in sid2TitlesMap with its titles. Otherwise it sends the
     * client-changed sids, then the newly added contacts that already have a sid and titles. Each
     * item looks like {"sid":"12","cg":["A","B"]}.
     */
    protected void doBackup() throws IOException, BusinessException {
        setProgressStep(ONGOING_SYNC_SERVER);
        JSONArray allBackupGroups = new JSONArray();
        long startback = System.currentTimeMillis();
        if (contactChecksumResponse.getSyncType() == 1) {
            buildAddContactFirstBackup(allBackupGroups);
        } else {
            backupTotal = getBackupCount();
            List<Long> cDiffList = groupChecksumResponse.getGroupCDiff();
            appendSids2Json(cDiffList, allBackupGroups);

            List<Integer> cAddIds = contactChecksumResponse.getContactCAdd();
            appendCids2Json(cAddIds, allBackupGroups);
            
            buildSubBackupRequest(allBackupGroups);
        }
        long endback = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "group backupReq:" + (endback - startback));
        JSONObject backupReq = new JSONObject();
        try {
            backupReq.put("ct_cg", allBackupGroups);
            // Always set, since checkDelEmptyGroup returns true.
            if(checkDelEmptyGroup()){
                backupReq.put("delete_empty_cg", true);
            }
            
        } catch (JSONException e) {
            Log.d("GroupV2SyncPerformer",e.getMessage());
            throw new BusinessException(e);
        }
        
        CommonSyncResponse backupResponse = doBakcupGroup(backupReq);
        // A null response from a parse failure is reported as a BusinessException.
        if (backupResponse == null) {
            throw new BusinessException("group backup response parse failed");
        }
        if (backupResponse.getResult() != 0) {
            throw new BusinessException(backupResponse.toString());
        }
        Log.d("DEBUG_TAG", "group backupResponse:" + (System.currentTimeMillis() - endback));
    }
    
    /**
     * Counts the entries of both incremental lists, for example 3 changed plus 2 added gives 5. It
     * is protected so subclasses can count extra items.
     */
    protected int getBackupCount(){
       return groupChecksumResponse.getGroupCDiff().size()
               + contactChecksumResponse.getContactCAdd().size(); 
    }
    
    private boolean checkDelEmptyGroup(){
        return true;
    }
    
    
    protected void buildSubBackupRequest(JSONArray allBackupGroups) {}

    /**
     * Moves progress in the server step to 30+6=36 and then 30+8=38 around the POST to
     * categorybackup.
     */
    private CommonSyncResponse doBakcupGroup(JSONObject backupReq) throws IOException {
        notifyStepProgress(0.6f);
        LenovoId lenovoId =  LcpConfigHub.init(mContext).getLenovoId();
        String requestUrl = "v5/categorybackup.action?gzip=true";
        BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl, lenovoId, "contact.cloud.example");
        notifyStepProgress(0.8f);
        String json = postForText(roller, backupReq.toString().getBytes("UTF-8"),true);
        CommonSyncResponse response = null;
        try {
            response = new CommonSyncResponse(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // null when the body fails to parse, which doBackup reports as a BusinessException.
        return response;
    }
    

    /**
     * Progress is index/total over the map's entries. An empty map never enters the loop, so no
     * division by zero happens.
     */
    private void buildAddContactFirstBackup(JSONArray allBackupGroups) {
        Set<Map.Entry<String, List<String>>> entrySet = sid2TitlesMap.entrySet();
        int index = 0;
        int total = entrySet.size();
        
        for (Map.Entry<String, List<String>> entry:entrySet) {
            index++;
            notifyStepProgress(1.0f*index/total);
            String sid = entry.getKey();
            List<String> groupsTitle = entry.getValue();
            // Contacts with no sid or no titles are left out of a full backup.
            if (TextUtils.isEmpty(sid) || groupsTitle == null || groupsTitle.size() == 0) {
                continue;
            }
            addOneContactGroups(allBackupGroups, sid, groupsTitle);
        }
    }
    
    /**
     * A JSON failure on one contact is logged, and only that contact's item is dropped.
     */
    private void addOneContactGroups(JSONArray allBackupGroups, String sid, List<String> groupsTitle) { 
        try {
            JSONObject itemGroupReq = new JSONObject();
            itemGroupReq.put("sid", sid);
            itemGroupReq.put("cg", new JSONArray(groupsTitle));
            allBackupGroups.put(itemGroupReq);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
    }

    private void appendCids2Json(List<Integer> cAddIds, JSONArray allBackupGroups) {
        if (cAddIds == null || cAddIds.isEmpty()) {
            return;
        }
        
        // Every cid advances progress, even one that is then skipped for having no sid or no
        // titles.
        for(int cid : cAddIds) {
            backupCur++;
            notifyStepProgress(1.0f * backupCur / backupTotal);
            String sid = PrivateContactData.getContactSid(mContext, cid, currentUser);
            if(!TextUtils.isEmpty(sid) && sid2TitlesMap.get(sid)!=null){
                addOneContactGroups(allBackupGroups, sid, sid2TitlesMap.get(sid));
            }
        }
    }
    
    protected void appendSids2Json(List<Long> cDiffIds, JSONArray allBackupGroups) {
        if (cDiffIds == null || cDiffIds.isEmpty()) {
            return;
        }
        
        // Null entries are skipped before the counter, so they do not advance progress.
        for (Long sid : cDiffIds) {
            if (sid == null) {
                continue;
            }
            backupCur++;
            notifyStepProgress(1.0f * backupCur / backupTotal);
            try {
                JSONObject itemGroupReq = new JSONObject();
                // The sid is sent as a string, and String.valueOf gives the same form used as the
                // key in sid2TitlesMap.
                itemGroupReq.put("sid", sid.toString());
                List<String> sidTitles = sid2TitlesMap.get(String.valueOf(sid));
                
                JSONArray itemTitleJsonArray = new JSONArray();
                if (sidTitles != null) {
                    // A changed sid with no local membership is still sent, with an empty cg
                    // array.
                    itemTitleJsonArray = new JSONArray(sidTitles);
                }
                
                itemGroupReq.put("cg", itemTitleJsonArray);
                allBackupGroups.put(itemGroupReq);
            } catch (JSONException e) {
                Log.d("GroupV2SyncPerformer", e.getMessage());
            }
        }
        
    }
    /**
     * Step ids are in increasing order because setProgressStep only accepts a larger step.
     */
    public static final int ONGOING_SYNC_PREPARE = 2;
    public static final int ONGOING_SYNC_SERVER = 3;
    public static final int ONGOING_SYNC_RESTORE = 4;
    public static final int ONGOING_SYNC_RESTORE_SAVE = 5;

    /**
     * Maps a 0–1 fraction into the overall range of the current step: prepare 1–31, server 30–40,
     * restore 40–50, save 50–100. For example, save at 0.5 gives 50+25=75. Any step not listed
     * reports nothing.
     */
    public void notifyStepProgress(float progress){
        switch(getProgressStep()){
        case 1:
            notifyProgress(0);
            break;
        case ONGOING_SYNC_PREPARE:
            notifyProgress(1+(int)(30*progress));
            break;
        case ONGOING_SYNC_SERVER:
            notifyProgress(30+(int)(10*progress));
            break;
        case ONGOING_SYNC_RESTORE:
            notifyProgress(40+(int)(10*progress));
            break;
        case ONGOING_SYNC_RESTORE_SAVE:
            notifyProgress(50+(int)(50*progress));
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        }
    }

    @Override
    protected void notifyProgress(float current) {
        // Without a listener, the parent's handling is used.
        if(stepProgressListener == null){
            super.notifyProgress(current);
            return;
        }
        
        // The fraction is truncated, so 75.9 is reported as 75 out of 100.
        int value = (int)current;
        stepProgressListener.onStepProgress(value, 100, null);
    }
    
    @Override
    protected void setProgressStep(int progressStep) {
        // Before changing step, the old step is reported as complete. For example, going from
        // prepare to server first reports 31. Moving to Integer.MAX_VALUE then also reports 100.
        if(progressStep > curProgressStep){
            notifyStepProgress(1.0f);
            curProgressStep = progressStep;
            if(curProgressStep == Integer.MAX_VALUE)
                notifyStepProgress(1.0f);            
        }
        return;
    }

    /**
     * Overridden with an empty body, so this task records nothing through reaperRecord.
     */
    @Override
    protected void reaperRecord(String category, String action,
            String userName, int resultCode, long cost, String extra,
            int reaperType) {
        
    }

}
