/*
 * Runs a calendar cloud sync as three phases in a fixed order: calendars, then main events, then
 * sub events. Subclasses supply the phases, and the run stops at the first phase that leaves
 * result nonzero. The class is also the HttpProvider that step objects call back into, so their
 * HTTP requests and progress reports pass through here. Each progress call maps a step code and a
 * fraction to one overall percentage. After a fully successful run it saves the calendar version,
 * persists the private database and clears the task cache, and it always reports the end and
 * records timing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;

public abstract class AbsCalendarTask extends CloudTask implements HttpProvider {
	
    protected static String TAG = "AbsCalendarTask";
    
    //0-开始前/1-开始/1000-进行中/10000-结束
	public static final int STATUS_BEFORE_START = 0;
	public static final int STATUS_START = 1;
	public static final int STATUS_ONGOING = 1000;
	public static final int STATUS_END =  10000;

	/**
	 * Step codes 1001 to 1015 are sub-stages of the three phases, and onStepProgress gives each a
	 * fixed slice of the 0-100 bar: calendars 0-15, main events 15-80, sub events 80-95.
	 */
	public static final int ONGOING_C_CHECKSUM_PRE  = 1001; //日历校验开始
	public static final int ONGOING_C_CHECKSUM_NET  = 1002; //日历校验上传
	public static final int ONGOING_C_BACKUP_PRE  = 1003;   //日历备份开始
	public static final int ONGOING_C_BACKUP_NET  = 1004;   //日历备份上传
	public static final int ONGOING_C_BACKUP_AFT  = 1005; //日历备份结束
	
	public static final int ONGOING_ME_CHECKSUM_PRE  = 1006; //事件校验开始
	public static final int ONGOING_ME_CHECKSUM_NET  = 1007; //事件校验上传
	public static final int ONGOING_ME_BACKUP_PRE = 1008;	//事件备份开始
	public static final int ONGOING_ME_BACKUP_NET = 1009; //事件备份上传
	public static final int ONGOING_ME_BACKUP_AFT = 1010; //事件备份结束
	
	public static final int ONGOING_SE_CHECKSUM_PRE  = 1011; //事件元素校验开始
	public static final int ONGOING_SE_CHECKSUM_NET  = 1012; //事件元素校验上传
	public static final int ONGOING_SE_BACKUP_PRE = 1013;	//事件元素备份开始
	public static final int ONGOING_SE_BACKUP_NET = 1014; //事件元素备份上传
	public static final int ONGOING_SE_BACKUP_AFT = 1015; //事件元素备份结束

	/**
	 * Offset added to every sub-stage percentage. Nothing in this class changes it from 0.
	 */
	protected int virtualTaskProgressNumber = 0; //用于标识处理某个阶段时虚拟的进度值
	/**
	 * These three counts are published by getParams. Of the shown phases, only the main-event
	 * phase sets them.
	 */
	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;
	
	public AbsCalendarTask(Context context) {
		super(context);
	}

	public AbsCalendarTask(TaskID taskID, Context context) {
		super(taskID,context);
	}
	
	/**
	 * Switches the current step, then reports it at fraction 0 so the bar jumps to the start of
	 * that step's slice.
	 */
	@Override
	public void setProgressStatus(int progressStatus) {
		super.setProgressStep(progressStatus);
		onStepProgress(0, 1, null);
	}

	@Override
	public boolean onStepProgress(int curprogress, int maxprogress, Bundle bundle) {
		// A zero or negative max gives fraction 0 instead of an infinite or NaN value. For
		// example, ONGOING_ME_BACKUP_PRE with 45 of 90 done gives 0.5, which is reported as
		// 30+(int)(30*0.5)=45.
		float progress = (maxprogress > 0) ? curprogress / (float)maxprogress : 0;
		
		// Step codes not listed here send no notification.
		switch (curProgressStep) {
			case STATUS_BEFORE_START: //步骤0.开始前
				break;
			case STATUS_START: //步骤1.开始
				notifyProgress(0.0f);
				break;
			case STATUS_END: //步骤10000.结束
				notifyProgress(100.0f);
				break;
			case STATUS_ONGOING: //步骤1000.进行中
				notifyProgress(1.0f);
				break;
				
			//日历校验0-5%
			case ONGOING_C_CHECKSUM_PRE: //步骤1001.校验比对开始
				notifyProgress(virtualTaskProgressNumber + (int)(2*progress));
				break;
			case ONGOING_C_CHECKSUM_NET: //步骤1002.校验文件上传
				notifyProgress(virtualTaskProgressNumber + 2+(int)(3*progress));
				break;
				
			//日历备份
			case ONGOING_C_BACKUP_PRE: //步骤1003.日历备份开始
				notifyProgress(virtualTaskProgressNumber + 5+(int)(2*progress));
				break;
			case ONGOING_C_BACKUP_NET: //步骤1004.日历备份上传
				notifyProgress(virtualTaskProgressNumber + 7+(int)(3*progress));
				break;
			case ONGOING_C_BACKUP_AFT: //步骤1005.日历备份结束
				notifyProgress(virtualTaskProgressNumber + 10+(int)(5*progress));
				break;
				
			//事件校验15-30%
			case ONGOING_ME_CHECKSUM_PRE: //步骤1006.校验比对开始
				notifyProgress(virtualTaskProgressNumber + 15+(int)(10*progress));
				break;
			case ONGOING_ME_CHECKSUM_NET: //步骤1007.校验文件上传
				notifyProgress(virtualTaskProgressNumber + 25+(int)(5*progress));
				break;
				
			//事件备份
			case ONGOING_ME_BACKUP_PRE: //步骤1008.事件备份开始
				notifyProgress(virtualTaskProgressNumber + 30+(int)(30*progress));
				break;
			case ONGOING_ME_BACKUP_NET: //步骤1009.事件备份上传
				notifyProgress(virtualTaskProgressNumber + 60+(int)(10*progress));
				break;
			case ONGOING_ME_BACKUP_AFT: //步骤1010.事件备份结束
				notifyProgress(virtualTaskProgressNumber + 70+(int)(10*progress));
				break;

			//事件元素校验80-85%
			case ONGOING_SE_CHECKSUM_PRE: //步骤1011.校验比对开始
				notifyProgress(virtualTaskProgressNumber + 80+(int)(2*progress));
				break;
			case ONGOING_SE_CHECKSUM_NET: //步骤1012.校验文件上传
				notifyProgress(virtualTaskProgressNumber + 82+(int)(3*progress));
				break;

			//事件元素备份
			case ONGOING_SE_BACKUP_PRE: //步骤1013.事件元素备份开始
				notifyProgress(virtualTaskProgressNumber + 85+(int)(2*progress));
				break;
			case ONGOING_SE_BACKUP_NET: //步骤1014.事件元素备份上传
				notifyProgress(virtualTaskProgressNumber + 87+(int)(3*progress));
				break;
			case ONGOING_SE_BACKUP_AFT: //步骤1015.事件元素备份结束
				// At fraction 1 this reaches 95. Only STATUS_END reports 100.
				notifyProgress(virtualTaskProgressNumber + 90+(int)(5*progress));
				break;
		}
		// Always returns false, whatever the step.
		return false;
	}
	
	/**
	 * The three HttpProvider methods pass their arguments straight to the inherited text and byte
	 * request helpers.
	 */
	@Override
	public String POST(URIRoller uriRoller, byte[] bytes, boolean needStat) throws IOException {
		return postForText(uriRoller, bytes, needStat);
	}

	@Override
	public String GET(URIRoller uriRoller, boolean needStat) throws IOException {
		return getForText(uriRoller, needStat);
	}

	@Override
	public byte[] GETB(URIRoller uriRoller, boolean needStat) throws IOException {
		return getForBytes(uriRoller, needStat);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		// Start time for the duration that the finally block logs and records.
		long t1 = System.currentTimeMillis();
		try{
			taskInitAction();
			
			startCalendarTask();//任务就是日历
			// Each phase writes the inherited result field. A nonzero value skips the remaining
			// phases and the success work below, but the finally block still runs.
			if(result != 0) return;
			startMainEventTask();//任务就是日程
			if(result != 0) return;
			startSubEventTask();//任务就是日程元素
			if(result != 0) return;
			
			if(result == 0){
				int version = CalendarUtils.getCalendarVersion(mContext);
				// A version of -1 is not saved, so the previously stored value is kept.
				if(version != -1){
					SettingTools.saveInt(mContext, "version", version);
				}

				try{
					PrivateDBHelper.persist(mContext);
				}catch(Exception e){
					// A persistence failure is rethrown as BusinessException, so TaskCache is not
					// cleared.
					throw new BusinessException(e);
				}
				TaskCache.clear();
			}
		}finally{
			// Runs on success, on early return and on exception, so STATUS_END is always reported.
			// The recorded result is whatever value the last phase left.
			taskFinishAction();
			
			long t2 = System.currentTimeMillis();
			reaperRecord("Calendar", "CALENDAR_SYNC", getUserName(mContext), result, (t2-t1), "2", 0);
			Log.d(TAG, "time cost:" + (t2-t1)/1000);
		}
	}
	
	@Override
	protected void reaperRecord(String eventCategory, String action, String userName, int result, long usedTime, String restoreOrbackup, int contactNum) {
		// restoreOrbackup is not used. usedTime is in milliseconds and is narrowed to int through
		// Long.intValue.
		ParamMap params=new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "contactNum", String.valueOf(contactNum));
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
    	TrackServiceImpl.getInstance().trackEvent(eventCategory, action, String.valueOf(result),Long.valueOf(usedTime).intValue(),params);
	}
	
	/**
	 * 初始化任务执行前的一些操作
	 */
	protected void taskInitAction(){
		getUserName(mContext);
		setProgressStatus(STATUS_START);
	}
	
	/**
	 * 完成任务后的一些操作
	 */
	protected void taskFinishAction(){
		setProgressStatus(STATUS_END);
	}
	
	@Override
	public Bundle getParams() {
		// Adds the add, update and delete counts to the bundle built by the superclass.
		Bundle data = super.getParams();
		data.putInt("countOfAdd", opAddCount);
		data.putInt("countOfUpdate", opUpdateCount);
		data.putInt("countOfDel", opDeleteCount);
		return data;
	}

	protected abstract void startCalendarTask() throws AuthenticationException,UserCancelException,IOException,BusinessException;
	protected abstract void startMainEventTask() throws AuthenticationException,UserCancelException,IOException,BusinessException;
	protected abstract void startSubEventTask() throws AuthenticationException,UserCancelException,IOException,BusinessException;

	/**
	 * Rethrows only authentication, cancel and IO exceptions. Any other exception, including
	 * BusinessException, returns normally so the caller can continue.
	 */
	protected void rethrowTaskException(Exception ex) throws AuthenticationException,UserCancelException, IOException{
		if(ex instanceof AuthenticationException) throw (AuthenticationException) ex;
		if(ex instanceof UserCancelException) throw (UserCancelException) ex;
		if(ex instanceof IOException) throw (IOException) ex;
	}
}
