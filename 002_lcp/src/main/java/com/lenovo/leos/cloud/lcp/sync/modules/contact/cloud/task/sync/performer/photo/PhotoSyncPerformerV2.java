/*
 * Uploads local contact photos to the cloud and downloads cloud photos into the local contacts
 * database, choosing which contacts to handle from the two checksum responses passed to the
 * constructor. During backup, the code first collects the raw contact ids that own a non-empty
 * photo row, then queues each matching contact's photo in the shared uploader and sends it in
 * pages of PHOTO_PAGE_NUMBER, with a final flush. During restore, it maps each server id to an
 * existing local photo row, requests photos in pages of the same size, and turns each one received
 * into insert or replace operations. These operations are committed in batches. The add and change
 * counters filled in along the way are reported through getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoSyncPerformerV2 extends BasePhotoSyncPerformer{
    
    /**
     * Page size for both directions: an upload runs when 15 photos are queued, and a restore
     * request is sent when it holds 15 ids.
     */
    private static final int PHOTO_PAGE_NUMBER = 15;
    /**
     * Raw contact ids that have a photo row with data in it; loadLocalHasPhotoCid fills it and
     * every backup path filters with it. A raw contact with several photo rows appears more than
     * once.
     */
    private List<Integer> hasPhotoCidList = new ArrayList<Integer>(); 
    /**
     * Number of photos queued in uploadTask since the last upload; executeUpload resets it to
     * zero.
     */
    private int photoCount;
    /**
     * Denominator for backup progress; it is set by buildAddContactFirstBackup or
     * backupExistContactPortraits before any progress is reported.
     */
    private int backupTotalCount = 0;
    private int backupCurCount = 0;
    private PhotoStreamUploaderV2 uploadTask;
    private PhotoStreamDownloaderV2 downloadTask;
    
    public PhotoSyncPerformerV2(Context context,StepProgressListener stepListener,
            SyncChecksumResponse contactChecksumResponse,
            SyncChecksumResponse portraitChecksumResponse) {
        super(context,stepListener,contactChecksumResponse,portraitChecksumResponse);
        // Both stream tasks are created once and reused for every batch; cancel() also reaches
        // them through these fields.
        uploadTask = new PhotoStreamUploaderV2(mContext);
        downloadTask = new PhotoStreamDownloaderV2(mContext);
    }

    @Override
    protected void doPortraitBackup() throws BusinessException, IOException {
        // loadLocalHasPhotoCid must run before either branch, because both branches skip any
        // contact that is not in hasPhotoCidList.
        setProgressStep(2);
        loadLocalHasPhotoCid();
        // A sync type of 1 takes the first-backup path, which walks all non-deleted raw contacts.
        // In the other path the existing-contact pass must come first, since it sets
        // backupTotalCount, which the new-contact pass also divides by.
        if(contactChecksumResponse.getSyncType() == 1){
            buildAddContactFirstBackup();
        } else{
            backupExistContactPortraits();
            backupNewContactPortraits();
        }
      //最后一批时一定要提交到服务器
        if(photoCount > 0){
            executeUpload(true);
        }
    }
    
    
    /**
     * 新建联系人首次备份
     */
    private void buildAddContactFirstBackup(){
        long startPhoto = System.currentTimeMillis();
        // Progress counts only contacts with photos: with 40 such ids, each visited contact that
        // has a photo and a source id moves progress by 1/40.
        backupTotalCount = hasPhotoCidList.size(); 
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                if( hasPhotoCidList.contains(contact.cid) && !TextUtils.isEmpty(contact.sourceid)){
                    cloudAddCount ++ ;
                    backupCurCount++;
                    notifyStepProgress( (1.0f * backupCurCount) / backupTotalCount);
                    String sid = contact.sourceid;
                    int contactId = contact.contactId;
                    try {
                        addPhotoEntityToTask(sid,contactId);
                    } catch (BusinessException e) {
                        LogUtil.e(e);
                        // A failed add sets result to -2, and the check below then returns false
                        // on this and every later visit.
                        result = -2;
                    }
                    if (!isCancelled() && result == 0 ){
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return !isCancelled();
                }
            }
        }, "deleted = 0", null);
        Log.d("DEBUG_TAG", "buildAddContactFirstBackup:"+(System.currentTimeMillis()-startPhoto));
    }
    
    
    /** 提取本地有头像联系人ID **/
    private void loadLocalHasPhotoCid(){
        long startPhoto = System.currentTimeMillis();
        // Only photo-mimetype rows whose data15 column is non-null are read; the length check in
        // the visitor also drops empty byte arrays.
        String where = "mimetype = ? and data15 is not null ";
        String[] whereArg = new String[]{"vnd.android.cursor.item/photo"};
        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                // The id stored is the data row's rawContactId, and it is later compared with
                // RawContact.cid.
                if(data.data15!=null && data.data15.length >0){
                    hasPhotoCidList.add(data.rawContactId);
                }
                return true;
            }
        }, where, whereArg, null);
        Log.d("DEBUG_TAG", "loadLocalHasPhotoCid:"+(System.currentTimeMillis()-startPhoto));
    }
    
    /**
     * 备份新联系人头像
     * @throws IOException 
     * @throws BusinessException 
     */
    private void backupNewContactPortraits() throws IOException, BusinessException{
        List<Integer> newContactCids = contactChecksumResponse.getContactCAdd();
        long startPhoto = System.currentTimeMillis();
        Map<Integer, RawContact> rawContactMap = loadRawContactMap(newContactCids);
        long endload = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "loadRawContactMap:"+(endload - startPhoto));
        int len = newContactCids.size();
        for (int i = 0; i < len; i++) {
            // Progress advances for every new contact, including those skipped because they have
            // no photo, no server id or no loaded raw contact.
            backupCurCount++;
            notifyStepProgress( (1.0f * backupCurCount) / backupTotalCount);
            Integer cid = newContactCids.get(i);
            // A contact with no server id yet gets null here and is skipped, because a photo
            // cannot be attached without the sid.
            String contactSid = PrivateContactData.getContactSid(mContext, cid, getUserName(mContext));
            RawContact rc = rawContactMap.get(cid);
            if(hasPhotoCidList.contains(cid) && contactSid!= null && rc != null){
                cloudAddCount++;
                addPhotoEntityToTask(contactSid, rc.contactId);
             }
            
        }
        Log.d("DEBUG_TAG", "backupNewContactPortraits:"+(System.currentTimeMillis()-endload));
    }
    
    /**
     * 按頁加载
     * @param newContactCids
     * @return
     */
    private Map<Integer,RawContact> loadRawContactMap(List<Integer> newContactCids){
        // Ids are queried in groups of 1000 to keep each "_id in (...)" clause bounded. With 2500
        // ids, fetches run at 1000 and 2000, and the remaining 500 run after the loop. With
        // exactly 2000 ids the builder is empty after the loop, so no extra query runs. An empty
        // list returns an empty map without any query.
        final Map<Integer,RawContact> rawContactMap = new HashMap<Integer, RawContact>();
        StringBuilder idBuilder = new StringBuilder();
        int index = 0;
        for (Integer cid : newContactCids) {
            idBuilder.append(cid).append(",");
            index++;
            if(index % 1000 == 0){
                fetchRawContact(rawContactMap, idBuilder);
            }
        }
        if(idBuilder.length() > 0){
            fetchRawContact(rawContactMap, idBuilder);
        }
        return rawContactMap;
    }

    private void fetchRawContact(final Map<Integer, RawContact> rawContactMap,
            StringBuilder idBuilder) {
        // Drops the trailing comma so the in-list is well formed; the caller only calls this when
        // the builder holds at least one id.
        idBuilder.deleteCharAt(idBuilder.length()-1);
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                rawContactMap.put(contact.cid, contact);
                return !isCancelled();
            }
        }, "_id in ("+ idBuilder.toString()+")",null);
        // Clears the builder so the next group of 1000 starts empty.
        idBuilder.delete(0, idBuilder.length());
    }
    
    /**
     * 备份已经同步的联系人头像，主要判断是否有更新
     * @throws BusinessException 
     * @throws IOException 
     */
    private void backupExistContactPortraits() throws IOException, BusinessException{
      // The returned diff list is extended in place with the added ids, so both sets are walked in
      // one loop and share one progress count.
      List<Long> contactSidList = portraitChecksumResponse.getPortraitCDiff();
      contactSidList.addAll(portraitChecksumResponse.getPortraitCAdd());
      // buildSubRequest is an empty hook here; it runs before the sizes are read, so an override
      // that trims the list changes both the loop and the progress total.
      buildSubRequest(contactSidList);
      // The total covers this pass and the later new-contact pass: with 10 changed or added
      // portraits and 5 new contacts it is 15, and progress reaches 10/15 before
      // backupNewContactPortraits starts.
      backupTotalCount = contactChecksumResponse.getContactCAdd().size() + contactSidList.size();
      int len = contactSidList.size();
      for (int i = 0; i < len; i++) {
          backupCurCount++;
          notifyStepProgress( (1.0f * backupCurCount) / backupTotalCount);
          // Cancellation is checked once per contact, so a cancel takes effect between photos, not
          // in the middle of writing one.
          checkCancelOperation();
          String contactSid = contactSidList.get(i).toString();
          Integer cid = PrivateContactData.getContactCid(mContext, contactSid ,getUserName(mContext));
          if(hasPhotoCidList.contains( cid )){
              RawContact rc = contactDao.queryRawContact( cid );
              if(rc != null){
                  addPhotoEntityToTask(contactSid,rc.contactId);
                  cloudDiffCount++;
              }
          }
        }
    }

    /**
     * 读取批量上传头像
     * @param contactSid
     * @param dataCid
     * @throws BusinessException
     */
    private void addPhotoEntityToTask(String contactSid, Integer dataCid) throws BusinessException{
        // A contact with no readable photo returns a null stream and is skipped without being
        // counted in photoCount.
        InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, dataCid.longValue() );
        if(is == null){
            return;
        }
        // The photo is copied to a cache file named after the contact id, and the uploader is
        // given a stream on that file.
        File f = new File(getPortraitCacheFile(),"portrait."+dataCid+".jpg");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            IOUtil.fromTo(is, fos, true);
            if(f.exists()){
                uploadTask.addEntity(contactSid,new FileInputStream(f));
                photoCount ++;
                // Counts restart at zero after each upload, so with 31 photos uploads run after
                // the 15th and 30th, and doPortraitBackup flushes the last one.
                if(photoCount % PHOTO_PAGE_NUMBER == 0){
                    executeUpload(false);
                }
            }
        } catch (IOException e) {
            // An I/O failure on one photo is only printed; that photo is not queued and the backup
            // goes on.
            e.printStackTrace();
        }
        
    }
    
    /** 获取头像存储路径 **/
    private File getPortraitCacheFile() {
    	File cacheFile = new File(mContext.getCacheDir().getAbsoluteFile(),"portrait");
		if(!cacheFile.exists()) {
			cacheFile.mkdir();
		}
		return cacheFile;
    }
    
    /**
     * 头像批量上传
     * @param isFlush
     * @throws BusinessException
     */
    private void executeUpload(boolean isFlush)  throws BusinessException{
        // The flag is true only for the final call from doPortraitBackup, and false for the pages
        // sent while photos are still being queued.
        uploadTask.execute(isFlush);
        photoCount = 0;
        //每次批量上传后清空缓存
        getPortraitCacheFile().delete();
    }
    
    
    @Override
    protected void doPortraitRestore() throws IOException, BusinessException {
        setProgressStep(3);
        String deviceId = LSFUtil.getDeviceId(mContext);
        ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
        // Photos added on the server and photos changed on the server are merged into one list, as
        // in the backup pass.
        List<Long> contactSidList = portraitChecksumResponse.getPortraitSAdd();
        contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());
        buildSubRequest(contactSidList);
        if (contactSidList.size() > 0) {
             // The sid-to-photo-row map is built only when there is something to restore, because
             // it requires a full scan of photo rows.
             buildFieldIdMap();
             int len = contactSidList.size();
             for (int i = 0; i < len; i++) {
                  notifyStepProgress((1.0f * (i + 1)) / len);
                  Long sid = contactSidList.get(i);
                  checkCancelOperation();
                  Integer cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid),getUserName(mContext));
                  // Only ids that map to a positive local contact id are requested; others still
                  // advance progress but are not downloaded.
                  if(cid != null && cid.intValue() > 0 ){
                      request.addPortrait(String.valueOf(sid));
                      if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
                           batchDownloadPortrait(request);
                      }
                 }
              }
              // Sends the last partial page, for example 7 ids left after two full pages of 15 out
              // of 37.
              if (request.getPortraitSize() > 0) {
                 batchDownloadPortrait(request);
             }
        }
    }
    
    protected void buildSubRequest(List<Long> contactSidList) {
    }

    /**
     * Fills sid2fieldIdMap from local photo rows that hold data, keyed by the owner's server id.
     * buildSinglePhotoOperation uses a hit to replace that row and a miss to add a new one.
     */
    private void buildFieldIdMap(){
        String where = "mimetype = ? and data15 is not null ";
        String[] whereArg = new String[] { "vnd.android.cursor.item/photo" };
        contactDao.traverseContactData (new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                String sid = PrivateContactData.getContactSid(mContext, data.rawContactId, getUserName(mContext));
                if (sid != null) {
                    byte[] b = data.data15;
                    if (b != null && b.length > 0) {
                        sid2fieldIdMap.put(sid, data.cid);
                    }
                }
                return true;
            }
        }, where, whereArg, null);

    }
    private void batchDownloadPortrait(ContactPhotoRestoreRequest request)
             throws IOException, BusinessException {
        streamPortraitRestore(request);
       // Clearing the request lets the same object collect the next page of ids.
       request.clearPortraits();
    }
    
    private void streamPortraitRestore(ContactPhotoRestoreRequest request)
             throws IOException, BusinessException {
        // Operations collect across all photos of one download, and saveSinglePhoto commits them
        // early once there are more than 50.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        downloadTask.setRequestBody(request);
        downloadTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
             @Override
             public void onVisit(String sid, byte[] photoBytes) {
                 // 超过1MB的头像不保存
                 if (photoBytes.length > 1048576L) {
                 return;
                 }
                    try {
                     saveSinglePhoto(ops, sid, photoBytes);
                    } catch (BusinessException e) {
                     e.printStackTrace();
                    // A failed save sets result to 2, and the rest of the stream is still
                    // processed.
                    result = 2;
                }
             }
        });
        downloadTask.execute();
        // Commits whatever the visitor left after its last in-stream commit.
        if (ops.size() > 0) {
            ContactDButil.commitOperations(mContext, ops);
            ops.clear();
        }
    }
    
    private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid,
             byte[] photoBytes) throws BusinessException {
        Integer fieldId = sid2fieldIdMap.get(sid);
        Integer cid = PrivateContactData.getContactCid(mContext, sid,LSFUtil.getUserName(mContext));
        // A missing or zero id from the private mapping falls back to a lookup by sid in the
        // contacts database; a zero from that lookup leaves cid unchanged.
        if(cid == null || cid.intValue() == 0){
            int qcid = contactDao.queryContactCId(sid);
            if(qcid != 0){
                cid = qcid;
            }
        }
        if (cid != null) {
            buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
        }

        // Commits once the list passes 50 entries, so a replace (two operations) or an add can
        // push it to 51 or 52 before it is flushed.
        if (ops.size() > 50) {
           ContactDButil.commitOperations(mContext, ops);
           ops.clear();
        }
    }
    
    private void buildSinglePhotoOperation(List<ContentProviderOperation> ops,
             byte[] photoBytes, Integer fieldId, Integer cid) {

        Data photo = new Data();
        photo.mimetype = "vnd.android.cursor.item/photo";
        photo.rawContactId = cid;
        photo.data15 = photoBytes;
        // Without an existing photo row the photo is inserted and counted as a local add.
        // Otherwise the old row is deleted first, in the same batch, and then the new one is
        // inserted, which counts as a local change.
        if (fieldId == null) {
           localAddCount++;
           contactDao.newCreateDataOperation(ops, photo, cid);
        } else {
             localDiffCount++;
             ops.add(contactDao.newDeleteFieldDataOpertion(fieldId.intValue()));
             contactDao.newCreateDataOperation(ops, photo, cid);
        }
    }
    
    @Override
    public void cancel() {
        // Cancels the base task and then both stream tasks, so an upload or download in progress
        // can also stop.
        super.cancel();
        if(uploadTask!=null){
            uploadTask.cancel();
        }
        if(downloadTask!=null){
            downloadTask.cancel();
        }
    }
    
    @Override
    protected void reaperRecord(String category,String action,String userName
            ,int result,long cost,String operateType, int changeNum){
        
    }
    
    @Override
    public Bundle getParams(){
        // Adds the four photo counters to the base parameters; each one stays 0 if its direction
        // did not run.
        Bundle bundle = super.getParams();
        bundle.putInt("PHOTO_LOCAL_ADD",localAddCount);
        bundle.putInt("PHOTO_LOCAL_DIFF",localDiffCount);
        bundle.putInt("PHOTO_CLOUD_ADD",cloudAddCount);
        bundle.putInt("PHOTO_CLOUD_DIFF",cloudDiffCount);
        return bundle;
    }
}
