/*
 * Shared base for contact SD-card tasks: it creates the DAOs and the checksum builder, keeps the
 * add, update and delete counters and timing that getParams reports, and applies
 * ContentProviderOperation lists to the contacts provider in batches. Progress is split so that
 * checksum building reports 0 to 20 through notifySubProgress and the main work reports 20 to 100
 * through notifyMainProgress. buildContactChecksum must run before a subclass reads
 * allChecksumVOMap. reaperRecord sends a tracking event carrying the user name and change count.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContactSDCardTask extends LocalTask {

    public static final String MODE_NAME = "contact-";

    protected static final String TMP_EXPORT_FORMAT = ".zip.tmp";

    protected int dbCommitSize = 150;

    protected static final int PHOTO_PAGE_NUMBER = 20;
    protected static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
    public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";

    protected RawContactDao contactDao;
    protected GroupDao groupDao;

    private String currentUser;
    protected ContactChecksumBuilder checksumBuilder;

    protected long startTime = 0;
    protected long endTime = 0;
    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;
    private int localMergeGroupCount = 0;
    protected long cost;

    public ContactSDCardTask(Context context, TaskID taskId) {
        super(taskId, context);
        contactDao = BizFactory.newRawContactDao(mContext);
        groupDao = new GroupDaoImpl(context, getUserName(context));
        checksumBuilder = new ContactChecksumBuilder(context, this);
        // The listener field is already set here, because field initializers run before the
        // constructor body.
        checksumBuilder.setStepProgressListener(checksumStepProgressListener);
    }

    /**
     * Scales checksum steps into the first 20 points of progress; step 5 of 10 gives 0.5 and then
     * 10. Returning true never stops the builder.
     */
    private StepProgressListener checksumStepProgressListener = new StepProgressListener() {
        public boolean onStepProgress(int cur, int total, Bundle params) {

            notifySubProgress(1f * cur / total);

            return true;
        }
    };

    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putLong("costTime", this.endTime - this.startTime);
        bundle.putInt("result", result); 
        bundle.putInt("countOfAdd", opAddCount);
        bundle.putInt("countOfUpdate", opUpdateCount);
        bundle.putInt("countOfDel", opDeleteCount);
        bundle.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
        return bundle;
    }

    /**
     * Local contact checksums keyed by Integer, filled by buildContactChecksum and null until it
     * has run.
     */
    protected Map<Integer, CheckSumVO> allChecksumVOMap;

    protected void buildContactChecksum(Context context)
            throws UserCancelException {

        ContactChecksumBuilder.ChecksumResult checksumResult = checksumBuilder
                .buidChecksum();
        allChecksumVOMap = checksumResult.allContactChecksumObjectMap;
        // A null merge list counts as zero.
        localMergeGroupCount = checksumResult.canBeMergedContactChecksumList == null ? 0
                : checksumResult.canBeMergedContactChecksumList.size();
    }

    /**
     * Applies ops in slices of dbCommitSize; with 150 and 320 operations, times is 2 and mod is
     * 20, giving slices 0 to 150, 150 to 300 and 300 to 320.
     */
    protected void batchCommit(List<ContentProviderOperation> ops) {
        int opsLength = ops.size();
        if (opsLength > 0) {
            if (opsLength > dbCommitSize) {
                int mod = opsLength % dbCommitSize;
                int times = opsLength / dbCommitSize;

                for (int t = 0; t < times; t++) {
                    // Each slice is copied into a new ArrayList because digestDBBatchOperation
                    // casts its argument to ArrayList, which a subList view is not.
                    digestDBBatchOperation(new ArrayList<ContentProviderOperation>(
                            ops.subList(t * dbCommitSize, (t + 1)
                                    * dbCommitSize)));
                }

                if (mod > 0) {
                    digestDBBatchOperation(new ArrayList<ContentProviderOperation>(
                            ops.subList(times * dbCommitSize, opsLength)));
                }

            } else {
                digestDBBatchOperation(ops);
            }
        }
    }

    /**
     * Returns null without touching the resolver when ops is null or empty; otherwise the list
     * must be an ArrayList, since it is cast for applyBatch under the contacts authority.
     */
    protected ContentProviderResult[] digestDBBatchOperation(
            List<ContentProviderOperation> ops) {
        if (ops != null && ops.size() > 0) {
            try {
                ContentProviderResult[] result = mContext
                        .getContentResolver().applyBatch(
                                ContactsContract.AUTHORITY,
                                (ArrayList<ContentProviderOperation>) ops);

                // The list is cleared on success and on failure, so callers can keep filling the
                // same list. A failed batch is thrown back, so the task fails instead of losing it.
                ops.clear();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                ops.clear();
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Looks the user name up once and caches it in currentUser for later calls.
     */
    private String getUserName(Context context) {
        if (this.currentUser == null) {
            this.currentUser = LSFUtil.getUserName(context);
        }
        return this.currentUser;
    }

    protected void notifySubProgress(float progress) {
        super.notifyProgress((int) (PHOTO_PAGE_NUMBER * progress));
    }

    protected void notifyMainProgress(int progress) {
        // Maps 0 to 100 onto 20 to 100; 50 gives 20 + 40 = 60.
        int totalProgress = 20 + (int) (progress * 0.8);
        super.notifyProgress(totalProgress);
    }
    
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum){
        ParamMap params = new ParamMap();
        params.put(1, "userName", userName);
        params.put(2, "contactNum", changeNum+"");
        params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        // Cost is narrowed to int for trackEvent, the result code is sent as its decimal string,
        // and the change count goes in slot 2 as text.
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(), params);
    }
    
    /**
     * Empty hook that subclasses override to run checks before their main work.
     */
    protected void beforeTask() throws IOException{
        
    }
}
