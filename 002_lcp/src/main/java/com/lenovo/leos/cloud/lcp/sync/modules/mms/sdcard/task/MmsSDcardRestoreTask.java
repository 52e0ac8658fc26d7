/*
 * Restores MMS messages from a package file into the local message store. startTask sets the
 * progress step and runs beforeTask, then startSDcardRestore, which loads the existing local
 * messages once and passes each entry read from the package to save. save handles entries that
 * already exist locally through existAndUpdate. Otherwise it unpacks the entry's zip from the
 * package's MMS directory into a temporary file and creates the message from it. The result code
 * and the countOfAdd and countOfUpdate counters are shared with getParams and with the finally
 * block of startTask, which reports them whether the run ends normally, by cancel or by error.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * SD卡还原
 * 
 */
public class MmsSDcardRestoreTask extends MmsSDCardTask {

    private static final String TAG = "MmsSDcardRestoreTask";
    
    /**
     * Progress step used while entries are imported; notifyStepProgress maps it onto the 20 to 100
     * percent band.
     */
    public static final int STEP_ONGOING_RESTOREING = 101;
    /**
     * Set at the start of startTask; getParams and the final report derive elapsed time from it.
     */
    private long startTime;
    
    /**
     * Snapshot of local messages taken once before importing; existAndUpdate compares every
     * package entry against it, so it must be loaded before save runs.
     */
    private List<RequestMmsEntity> localEntities;
    /**
     * Set by the constructor when an import path is given; otherwise getPackageReader resolves it
     * lazily and keeps it.
     */
    private MmsPackageFileReader reader;

    public MmsSDcardRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.MMS, context);
    }
    
    public MmsSDcardRestoreTask(Context context, String importPath) {
    	super(TaskID.RestoreTaskID.MMS, context);
    	// A null or empty path leaves reader unset, so the path is asked for later through
    	// problemResolver.
    	if (!TextUtils.isEmpty(importPath)) {
            reader = new MmsPackageFileReader(importPath);
        }
    }

    @Override
    public void startTask() throws UserCancelException, FileNotFoundException {
        startTime = System.currentTimeMillis();
        // MmsFileUtil keeps only the first context it receives, and its path helpers need one
        // before save unpacks anything.
        MmsFileUtil.setApplicationContext(mContext);
        
             try {
                setProgressStep(1);
                
                beforeTask();
                startSDcardRestore(); 
                
                setProgressStep(Integer.MAX_VALUE);

            } catch (FileNotFoundException e) {
                // A missing package file is logged and passed to the caller instead of becoming a
                // result code.
                LogUtil.w(e);
                throw e;
            } catch (IOException e) {
            	Log.e(TAG, "MmsSDcardRestoreTask IOException", e);
                // Result becomes 1 if the task was cancelled and 7 otherwise; a
                // UserCancelException is not caught here but still passes through the finally
                // block.
                result = this.isCancelled() ? 1 : 7;
            } finally {
            	// The conversation update service starts only when at least one message was
            	// inserted; lock-flag updates alone do not start it.
            	if (countOfAdd != 0) {
            		mContext.startService(new Intent(mContext,SmsUpdateConversations.class));
            	}
                
                cost = System.currentTimeMillis() - startTime;
                // Reports the result, the elapsed time and the sum of added and updated messages.
                reaperRecord("LCPMms", "SDCARD_MMS_RESTORE",LSFUtil.getUserName(mContext),
                		result,cost,"1",countOfAdd+countOfUpdate);
            }
    }

    @Override
    public Bundle getParams() {
    	// A new Bundle is built on each call, so the reported cost keeps growing while the task
    	// runs.
    	Bundle bundle = new Bundle();
    	bundle.putInt("progressstate", this.getProgressStep());
    	bundle.putInt("countOfAdd", countOfAdd);
    	bundle.putInt("countOfUpdate", countOfUpdate);
    	bundle.putLong("costTime", System.currentTimeMillis() - startTime);
        bundle.putInt("result", result);
        return bundle;
    }

    private void startSDcardRestore() throws UserCancelException, IOException {

        setProgressStep(STEP_ONGOING_RESTOREING);
        localEntities = mmsDao.getMmsEntities(mContext);
        importMMSFromJson();
    }

    private void importMMSFromJson() throws UserCancelException, IOException {
    	// The whole list is read up front; an empty list imports nothing and reports no step
    	// progress.
    	List<RequestMmsEntity> requestList = getPackageReader().readMmsList(mContext);
        int localNumberTotal = requestList.size();
    	
		for (int i = 0; i < localNumberTotal; i++) {
			// Fraction done before saving entry i, e.g. i = 5 of 10 gives 0.5, shown as 20 + 80 ×
			// 0.5 = 60 percent.
			notifyStepProgress((float) i / localNumberTotal);
			save(requestList.get(i));     
		}
    }
    
    /**
     * Returns the cached reader when its file exists, otherwise tries the path from
     * problemResolver. Throws FileNotFoundException when no reader can be built or its file is
     * missing. save calls this for every entry, so the reader is kept once set.
     */
    private MmsPackageFileReader getPackageReader() throws FileNotFoundException {
        if (reader == null && problemResolver != null) {
            String packageFilePath = (String) problemResolver.resolve("GET_PACKAGE_PATH", null);
            if (packageFilePath != null) {
                reader = new MmsPackageFileReader(packageFilePath);
            }
        }
        if (reader != null && reader.existsFile()) {
            return reader;
        }
        throw new FileNotFoundException("Cant find import file, can't do restore task!");
    }
    
    private void save(RequestMmsEntity entity) throws IOException, UserCancelException {
    	try {
    		// A message already present locally is never inserted again, even when only its lock
    		// flag was updated.
    		if (existAndUpdate(entity)) {
                return;
            }
    		
    		File mmsDir = getPackageReader().getMmsDir();
    		File sourceZip = new File(mmsDir, entity.tmpFilepath);
    		// Entries whose zip is missing, or whose canonical path falls outside mmsDir, are
    		// skipped and not counted.
    		if (sourceZip.exists() && isInsideDir(mmsDir, sourceZip)) {
	    		// getTmpFilePath has no trailing separator, so the date is appended straight to
	    		// it, e.g. date 12345 gives <files>/mms/tmp12345.
	    		String outFileName = MmsFileUtil.getTmpFilePath() + entity.date ;
	    		ZipManager zipManager = new ZipManager();
	    		zipManager.releaseZipToFile(sourceZip.getAbsolutePath(),outFileName);
	            mmsDao.createMms(mContext, entity, new File(outFileName));
	            countOfAdd++;
	            // Cancellation is checked only after an insert, so the message just created stays
	            // and is counted.
	            if (this.isCancelled()) {
	                throw new UserCancelException();
	            }
    		} else {
    			return;
    		}
        } catch (IOException e) {
            // On an I/O failure the partly created message is removed before the error goes up to
            // startTask.
            mmsDao.removeDamagedDataAfterException(mContext, entity);
            throw e;
        }finally{
    		// Clears the whole MMS cache directory after every entry, including skipped ones.
    		MmsFileUtil.deleteMmsCacheDir();
    	}
    }
    
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve '..' segments before the comparison. The separator is appended
        // so that a sibling such as /a/mms2/x does not count as inside /a/mms.
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
    
    /**
     * SAVE前，本地是否存在且一致
     * 
     * @param entity
     * @return
     */
    private boolean existAndUpdate(RequestMmsEntity entity) {
        // A local message matches when address, type and date are all equal, and the first match
        // decides. If only the lock flag differs, the stored message is updated and countOfUpdate
        // rises. Any match returns true; no match returns false, so save inserts the entry. A
        // JSONException from the update is rethrown as an unchecked exception.
        for (RequestMmsEntity localEntity : localEntities) {
            if (entity.getAddress().equals(localEntity.getAddress())
                    && entity.getType() == localEntity.getType()
                    && entity.getDate() == localEntity.getDate()) {
                /*
                 * 本地已存在同一条信息时，如果加锁状态不同，则更新
                 */
                if (entity.locked != localEntity.locked) {
                        long date = entity.date;
                        int type = entity.type;
                        String address = entity.address;
                        try {
                            mmsDao.updateMms(mContext, date, type, address);
                        } catch (JSONException e) {
                            throw new IllegalStateException(
                                    "Unexcepted JSONException occured", e);
                        }
                        countOfUpdate++;
                    
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void beforeTask() throws IOException {
    	// With a resolver, its package path is passed to detectTmpFile; without one, null is
    	// passed.
    	if (problemResolver != null) {
    	    SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver
            		.resolve("GET_PACKAGE_PATH", null));		
    	} else {
    		SDCardBackupUtil.detectTmpFile(mContext, null);	
    	}
    }
    
    protected void addOtherFinishParam(Bundle params) {
    	params.putInt("countOfAdd", countOfAdd);
    	params.putInt("countOfupadte", countOfUpdate);
    	params.putLong("costTime", System.currentTimeMillis() - startTime);
    }
    
    @Override
    protected void notifyStepProgress(float stepProgress) {
        // Step 1 reports 0 and the import step maps 0..1 onto 20..100 percent. The final step
        // reports 100, and any other step is only logged.
        switch (progressStep) {
            case 1:
                notifyProgress(0);
                break;
            case STEP_ONGOING_RESTOREING:
                notifyProgress(20.0f + 80.0f * stepProgress);
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100f);
                break;
            default:
                Log.e("MmsSDcardRestoreTask","MmsSDcardRestoreTask notifyStepProgress, "+
                        "this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }
}
