/*
 * Runs automatic cloud backup or sync of contacts, SMS and calendar through one shared instance.
 * execute() checks the host switches and the login status, then a worker thread builds a map of
 * the types whose checks pass and runs them one at a time. Those checks are the server flag, the
 * user setting, the network, the elapsed interval and a change test. Each task gives the sync API
 * a VirtualProgress, and its onFinish saves the success state and removes the task id from
 * runTaskIDSet, which is what lets the worker move on. The volatile bRunningCheck flag is shared
 * by the caller, worker and callback threads, and it blocks a new round until that set empties.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.service.BackupRemindManager;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.service.config.PosterDownloadRun;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.push.PsAuthenServiceL;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LCPAutoSyncTask {
	private static final String TAG = "LCPAutoSyncTask";
	private Context context;
	private static LCPAutoSyncTask instance;
	/**
	 * Static and keyed by task id. VirtualProgress looks a listener up on every callback, so a put
	 * or clearProgressListener during a running task takes effect from its next callback.
	 */
	private static Map<TaskID, ProgressListener> progressListenerMap = new HashMap<TaskID, ProgressListener>();
	private AutoSyncParameter params;
	private BackupRemindManager backupRemind;
	private LCPAutoSyncTask(Context context){
		this.context = context;
		backupRemind = new BackupRemindManager(context);
	}
	/**
	 * The instance keeps the context from the first call; the context passed on any later call is
	 * ignored.
	 */
	public static LCPAutoSyncTask getIntance(Context context) {
		synchronized(LCPAutoSyncTask.class){
			if (instance == null) {
				instance = new LCPAutoSyncTask(context);
			}
			return instance;
		}
	}
	/**
	 * Volatile, so writes made by the worker thread and the progress callbacks are visible to
	 * execute() on the caller's thread.
	 */
	private volatile boolean bRunningCheck = false;
	/**
	 * Returns without doing anything while a previous round is still running: the flag is set
	 * when a round's worker thread starts.
	 */
	public synchronized void execute(){
		if(bRunningCheck){
			return;
		}
		startCheckAndBackup();
	}
	/** The host's switches; set before execute(). */
	public void setAutoSyncParameter(AutoSyncParameter params) {
		this.params = params;
	}
	/**
	 * A second put for the same id replaces the first. A null listener may be stored, and
	 * VirtualProgress treats it the same as having no listener.
	 */
	public static void put(TaskID taskId, ProgressListener progressListener) {
		if (taskId == null) {
			throw new IllegalArgumentException("taskId not null");
		}
		progressListenerMap.put(taskId, progressListener);
	}
	public static void clearProgressListener() {
		progressListenerMap.clear();
	}
	/**
	 * Returns true once the worker thread has been started, not when a backup succeeds. params
	 * must be set (setAutoSyncParameter) before this call, or the first params.get throws
	 * NullPointerException.
	 */
	public boolean startCheckAndBackup() {
		// 联系人设置
		boolean isContactSetting = params
				.get(AutoSyncParameter.ParameterName.CONTACT);
		// 短信设置
		boolean isSmsSetting = params.get(AutoSyncParameter.ParameterName.SMS);
		// 日历设置
		boolean isCalendarSetting = params
				.get(AutoSyncParameter.ParameterName.CALENDAR);

		// With all three host switches off, no thread is started and nothing is scheduled.
		if (!isContactSetting && !isSmsSetting && !isCalendarSetting) {
			Log.d(TAG, "应用程序设置—自动备份总开关关闭，退出自动备份");
			return false;
		}

		// PsAuthenServiceL检查, 2 为已登录
		if (2 != PsAuthenServiceL
				.getStatus(context)) {
			Log.d(TAG, "PsAuthenServiceL检查当前用户不在线，退出自动备份");
			return false;
		}
		startAutoSyncTask();
		return true;
	}

	private void startAutoSyncTask() {
		// Set on the caller's thread before the worker starts, so an execute() that follows
		// straight after already sees a round in progress.
		bRunningCheck = true;
		Thread thread = new Thread(){
			public void run() {
				try{
					// Runs on the worker before any task check, and an exception it throws skips
					// the whole round through the catch below.
					PosterDownloadRun.getInstance(context).start();
					Map<TaskID, CallBackTask> runTaskMap = buildRunTask();
					// With no task to run, the flag is cleared here, and sequenceRunTaskMap then
					// returns at once on the empty map.
					if (runTaskMap.isEmpty()) {
						bRunningCheck = false;
					}
					sequenceRunTaskMap(runTaskMap);
				}catch(Exception e){
					e.printStackTrace();
					bRunningCheck = false;
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * 维护系统中的所有任务, 用于监控
	 */
	Set<TaskID> runTaskIDSet = null;

	protected void sequenceRunTaskMap(Map<TaskID, CallBackTask> runTaskMap) throws UnSupportedTaskTypeException, DuplicateTaskException {
		if(runTaskMap == null || runTaskMap.isEmpty()){
			return;
		}
		// Set when the round starts and cleared only when the last id leaves runTaskIDSet, or
		// when startAutoSyncTask catches an exception; execute() uses it to avoid starting a
		// second round while one is running.
		bRunningCheck = true;
		Set<TaskID> taskIDSet = runTaskMap.keySet();
		// A copy is needed because VirtualProgress removes ids as tasks finish. Removing them from
		// runTaskMap's own key set would change the map while the loop below iterates it.
		runTaskIDSet = new HashSet<TaskID>(taskIDSet);
		
		// runTaskMap is a HashMap, so tasks run in its iteration order and not in the contact,
		// SMS, calendar order in which buildRunTask adds them.
		Iterator<TaskID> iter = taskIDSet.iterator();
		while(iter.hasNext()){
			TaskID itemTaskId = iter.next();
			CallBackTask callBackTask = runTaskMap.get(itemTaskId);
			callBackTask.startRunTask();
			// Blocks until this task's onFinish has removed its id, so the next task starts only
			// after the previous one reports finishing.
			waitThreadFinish(itemTaskId);
		}
	}
	
	private void waitThreadFinish(TaskID itemTaskId) {
		// Polls every 100 ms and returns only once stateAssig removes the id. An interrupt is
		// printed and polling carries on.
		while(runTaskIDSet != null && runTaskIDSet.contains(itemTaskId)){
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 构建运行的任务列表
	 * @return 运行的任务列表 
	 */
	protected Map<TaskID, CallBackTask> buildRunTask() {
		// A type gets an entry only if its need check passes. The keys are SyncTaskID.CONTACT,
		// BackupTaskID.SMS and SyncTaskID.CALENDAR, and each key is written at most once.
		Map<TaskID, CallBackTask> runTask = new HashMap<TaskID, CallBackTask>();
		buildContactRunTask(runTask);
		buildSmsRunTask(runTask);
		buildCalendarRunTask(runTask);
		return runTask;
	}
	
	private void buildCalendarRunTask(Map<TaskID, CallBackTask> runTask) {
		// 日历子开关
		if (!needAutoSyncCalendar()) {
			return;
		}
		// 日历自动备份
		Log.d(TAG, "日历符合所有自动同步条件，准备同步");
		// The call is wrapped so it runs only when sequenceRunTaskMap reaches this entry, not
		// while the map is being built.
		CallBackTask runCallBackTask = new CallBackTask(){
			@Override
			public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
				syncCalendar(context);
			}
		};
		runTask.put(SyncTaskID.CALENDAR, runCallBackTask);
	}

	private void buildSmsRunTask(Map<TaskID, CallBackTask> runTask) {
		// 短信子开关
		if (!needAutoBackupSms()) {
			return;
		}
		// 短信自动备份
		Log.d(TAG, "短信符合所有自动备份条件，准备备份");
		CallBackTask runCallBackTask = new CallBackTask(){

			@Override
			public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
				backupSMS(context);
			}
			
		};
		// SMS is keyed by a BackupTaskID and uses backup(), while contact and calendar use
		// SyncTaskID and sync(). saveTaskState later picks what to save by that id type.
		runTask.put(BackupTaskID.SMS, runCallBackTask);
	}

	private void buildContactRunTask(Map<TaskID, CallBackTask> runTask) {
		// 联系人子开关
		if (!needAutoBackupContact()) {
			return;
		}
		// 联系人自动备份
		Log.d(TAG, "联系人符合所有自动备份条件，准备同步");
		CallBackTask runCallBackTask = new CallBackTask(){
			@Override
			public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
				backupContact(context);
			}
		};
		runTask.put(SyncTaskID.CONTACT, runCallBackTask);
	}

	/**
	 * 备份短信
	 * @param context
	 * @throws UnSupportedTaskTypeException
	 * @throws DuplicateTaskException 
	 */
	private void backupSMS(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl
				.getInstance(context);
		BackupTaskID taskId = BackupTaskID.SMS;
		VirtualProgress progressListenter = new VirtualProgress(taskId);
		// The listener is registered before backup() so the API's callbacks for this id reach
		// VirtualProgress, whose onFinish releases waitThreadFinish.
		syncAPI.setProgressListenter(taskId, progressListenter);
		syncAPI.backup(taskId);
	}
	
	/**
	 * 备份书签
	 * @param context
	 * @throws UnSupportedTaskTypeException
	 * @throws DuplicateTaskException
	 */
	private void backupBookmark(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
		SyncTaskID taskId = SyncTaskID.BOOKMARK;
		VirtualProgress progressListenter = new VirtualProgress(taskId);
		syncAPI.setProgressListenter(taskId, progressListenter);
		syncAPI.sync(taskId);
	}

	/**
	 * 联系人备份
	 * @param context
	 * @throws UnSupportedTaskTypeException
	 * @throws DuplicateTaskException 
	 */
	private void backupContact(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
		ContactMetadataManagerImpl contactMetadataManager = ContactMetadataManagerImpl.getInstance();
        contactMetadataManager.resetLastestLocalChange();
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
		SyncTaskID taskId = SyncTaskID.CONTACT;
		VirtualProgress progressListenter = new VirtualProgress(
				taskId);
		syncAPI.setProgressListenter(taskId, progressListenter);
		// Answers only "problemSyncContactPhoto", with the Boolean from needAutoBackupProtrait.
		// Every other problem name gets null.
		syncAPI.setProblemResolver(taskId, new ProblemResolver() {
			@Override
			public Object resolve(String problemName,
					Map<String, Object> problmenContext) {
				if (problemName.equals("problemSyncContactPhoto")) {
					return needAutoBackupProtrait();
				}
				return null;
			}
		});
		syncAPI.sync(taskId);
	}

	/**
	 * 备份日历
	 * @param context
	 * @throws UnSupportedTaskTypeException
	 * @throws DuplicateTaskException 
	 */
	private void syncCalendar(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl
				.getInstance(context);
		SyncTaskID taskId = SyncTaskID.CALENDAR;
		VirtualProgress progressListenter = new VirtualProgress(taskId);
		syncAPI.setProgressListenter(taskId, progressListenter);
		syncAPI.sync(taskId);
	}
	
	/**
	 * Checks run in order, and the first one that fails returns false. They are the server flag
	 * (default off), the user setting, the network strategy, the interval, at least 10 local
	 * contacts (9 fails, 10 passes) and BackupRemindManager's change check.
	 */
	private boolean needAutoBackupContact() {
		Log.d(TAG, "开始检查联系人自动备份条件");
		// 服务器自动备份配置-联系人自动备份开关
		if (!SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", false)) {
			Log.d(TAG, "服务器自动备份配置-联系人自动备份开关-关闭， 检查失败退出");
			return false;
		} 
		// 应用程序设置-网络策略,收到最新的网络状态
		boolean isContactSetting = SettingTools.readBoolean(context, "ONLINE_CONTACT_AUTO_BACKUP_KEY",	false);
		// The strategy is only ever getEnum(1) or null. With the user setting off it stays null,
		// and the check fails without looking at the network.
		NetworkStrategyEnum networkStrategy = null;
		if(isContactSetting){
			networkStrategy = NetworkStrategyEnum.getEnum(1);
		}
		if (null == networkStrategy) {
			Log.d(TAG, "应用程序设置-网络策略，不允许任何网络情况下自动备份联系人，检查失败退出");
			return false;
		} else {
			boolean result = Networks.isConnectionByNetworkStrategy(context, networkStrategy);
			if (!result) {
				Log.d(TAG, "当前联系人自动备份网络策略不适用于当前实际网络，检查失败退出");
				return false;
			}
		}
		// 距上次备份联系人成功后时间没有超过服务器自动备份配置的间隔时间
		if (!checkContactInternal()) {
			Log.d(TAG, "距上次备份联系人成功后时间没有超过服务器自动备份配置的间隔时间，检查失败退出");
			return false;
		}
		// 本地联系人数量不少于10个
		if (queryContactCount(context) < 10) {
			Log.d(TAG, "本地联系人数量小于10个，检查失败退出");
			return false;
		}
		// 上次联系人备份后，本地没有修改，不需要备份
		if (!backupRemind.checkForContactAutoBackup()) {
			Log.d(TAG, "上次联系人备份后，本地没有修改， 检查失败退出");
			return false;
		}
		return true;
	}

	/**
	 * Same order of checks as for contacts, but with no minimum count, and the change test comes
	 * from BackupRemindManager's SMS check.
	 */
	private boolean needAutoBackupSms() {
		Log.d(TAG, "开始检查短信自动备份条件");
		// 服务器自动备份配置-短信自动备份开关
		if (!SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", false)) {
			Log.d(TAG, "服务器自动备份配置-短信自动备份开关-关闭， 检查失败退出");
			return false;
		}
		// 应用程序设置-网络策略,收到最新的网络状态
		boolean isSmsSetting = SettingTools.readBoolean(context,
						"ONLINE_SMS_AUTO_BACKUP_KEY", false);
		NetworkStrategyEnum networkStrategy = null;
		if(isSmsSetting){
			networkStrategy = NetworkStrategyEnum.getEnum(1);
		}
		if (null == networkStrategy) {
			Log.d(TAG,
					"应用程序设置-网络策略，不允许任何网络情况下自动备份短信，检查失败退出");
			return false;
		} else {
			boolean result = Networks.isConnectionByNetworkStrategy(context,
					networkStrategy);
			if (!result) {
				Log.d(TAG, "当前短信自动备份网络策略不适用于当前实际网络，检查失败退出");
				return false;
			}
		}
		
		// 距上次备份成功后时间没有超过服务器自动备份配置的间隔时间
		if (!checkSMSInternal()) {
			Log.d(TAG,
					"距上次备份短信成功后时间没有超过服务器自动备份配置的间隔时间，检查失败退出");
			return false;
		}
		
		// 上次短信备份后，本地没有修改，不需要备份
		if (!backupRemind.checkForSmsAutoBackup()) {
			Log.d(TAG, "上次短信备份后，本地没有修改， 检查失败退出");
			return false;
		}
		return true;
	}
	
	/**
	 * Same order of checks as for SMS, except that the change test is checkForCalendarAutoBackup,
	 * which also sets calendarTaskCRC.
	 */
	private boolean needAutoSyncCalendar(){
		Log.d(TAG, "开始检查日历自动同步条件");
		// 服务器自动备份配置-日历自动同步开关
		if (!SettingTools.readBoolean(context, "CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", false)) {
			Log.d(TAG, "服务器自动备份配置-日历自动同步开关-关闭， 检查失败退出");
			return false;
		}
		// 应用程序设置-网络策略,收到最新的网络状态
		boolean isCalendarSetting = SettingTools.readBoolean(context, "ONLINE_CALENDAR_AUTO_SYNC_KEY", false);
		NetworkStrategyEnum networkStrategy = null;
		if(isCalendarSetting){
			networkStrategy = NetworkStrategyEnum.getEnum(1);
		}
		
		if (null == networkStrategy) {
			Log.d(TAG,"应用程序设置-网络策略，不允许任何网络情况下自动同步日历，检查失败退出");
			return false;
		} else {
			boolean result = Networks.isConnectionByNetworkStrategy(context, networkStrategy);
			if (!result) {
				Log.d(TAG, "当前日历自动同步网络策略不适用于当前实际网络，检查失败退出");
				return false;
			}
		}
		
		// 距上次同步日历成功后时间没有超过服务器自动备份配置的间隔时间
		if (!checkCalendarInternal()) {
			Log.d(TAG,
					"距上次同步日历成功后时间没有超过服务器自动备份配置的间隔时间，检查失败退出");
			return false;
		}
		
		// 上次日历同步后，本地没有修改，不需要备份
		if (!checkForCalendarAutoBackup()) {
			Log.d(TAG, "上次日历同步后，本地没有修改， 检查失败退出");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Written by each calendar check and saved as CALENDAR_CRC after a calendar sync succeeds. The
	 * stored value is therefore the snapshot taken before the sync, not one recomputed after it.
	 */
	private String calendarTaskCRC;
	
	// 日历自动备份变更判断
	private boolean checkForCalendarAutoBackup(){
			try {
				// The CRC covers the per-calendar CRC string followed by the per-event CRC string.
				// "UTF-8" is a charset every Java platform supports, so this catch is not reached
				// in practice.
				calendarTaskCRC = CrcAdlerUtil.crc32(new StringBuilder(getCalendarCRC()).append(getEventsCRC())
						.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		// A CRC that differs from the stored one, including the "" default before any calendar
		// success, means a sync is due. With a matching CRC the versions decide: the cloud version
		// (-1 if the lookup throws) is compared with the stored local_version (-2 if never saved).
		// For example, if nothing was ever saved and the lookup fails, -1 != -2 gives true. Only a
		// matching CRC with equal versions returns false.
		if (calendarTaskCRC.equals(SettingTools.readString(context, "CALENDAR_CRC", ""))) {
			int calendarCloudVersion = -1;
			try {
				calendarCloudVersion = CalendarUtils.getCalendarVersion(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int calendarLocalVersion = SettingTools.readInt(context, "local_version", -2);
			return calendarCloudVersion != calendarLocalVersion ? true : false;
		}
		return true;
	}
	
	private String getCalendarCRC(){
		CalendarDao calendarDao = new CalendarDaoImpl(context);
		List<Calendar> calendars = calendarDao.queryCalendars();
		// The result is the per-calendar CRC strings joined in query order, and no calendars gives
		// "". Reordering the query results alone changes the string and so the combined CRC.
		StringBuilder calendarCRCsb = new StringBuilder();
		for (Calendar calendar : calendars) {
			StringBuilder calendarSb = new StringBuilder();
			calendarSb.append(calendar.get_id()).append(calendar.getName()).append(calendar.getDisplayName())
						.append(calendar.getAccountName()).append(calendar.getAccountType()).append(calendar.getCalendarColor())
						.append(calendar.getCalendarAccessLevel()).append(calendar.getOwnerAccount()).append(calendar.getVisible())
						.append(calendar.getMaxReminder()).append(calendar.getCalendarTimezone());
			try {
				calendarCRCsb.append(CrcAdlerUtil.crc32(calendarSb.toString().getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return calendarCRCsb.toString();
	}
	
	private String getEventsCRC(){
		CalendarDao calendarDao = new CalendarDaoImpl(context);
		List<Event> events = calendarDao.queryEvents();
		StringBuilder eventsCRCSb = new StringBuilder();
		for (Event event : events) {
			StringBuilder eventSb = new StringBuilder();
			eventSb.append(event.get_id()).append(event.getTitle()).append(event.getEventLocation())
						.append(event.getDtStart()).append(event.getDtEnd()).append(event.getDescription())
						.append(event.getDuration()).append(event.getHasAttendeeData()).append(event.getAccessLevel())
						.append(event.getAvailability()).append(event.getEventTimezone()).append(event.getAllDay())
						.append(event.getrRule()).append(event.getCalendarId());
			// Attendees
			for(Attendee attendee : event.getAttendees()){
				eventSb.append(attendee.toString());
			}
			
			// Reminders
			for(Reminder reminder : event.getReminders()){
				eventSb.append(reminder.toString());
			}
			try {
				eventsCRCSb.append(CrcAdlerUtil.crc32(eventSb.toString().getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return eventsCRCSb.toString();
	}

	/**
	 * 是否需要备份头像 Auto Sync Parameter
	 * 
	 * @return
	 */
	private boolean needAutoBackupProtrait() {
		AutoSyncParameter.ParameterName paramName = AutoSyncParameter.ParameterName.CONTACT_PHOTO;
		// With no CONTACT_PHOTO parameter, photos are included by default; otherwise the host's
		// value decides.
		if (!params.exist(paramName)) {
			return true;
		}
		return params.get(paramName);
	}

	/**
	 * 返回本地联系人数量
	 * 
	 * @param context
	 * @return
	 */
	private int queryContactCount(Context context) {
		RawContactDao dao = new RawContactDaoImpl(context);
		int contactNum = dao.queryLocalContactNumber();
		// A negative count from the DAO is treated as 0, which fails the at-least-10 check.
		if (contactNum < 0) {
			contactNum = 0;
		}
		return contactNum;
	}

	/**
	 * 联系人间隔时间检查
	 * 
	 * @return
	 */
	private boolean checkContactInternal() {
		long current = System.currentTimeMillis();
		long smsTime = SettingTools.readLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", 0L);
		// Elapsed time is truncated to whole minutes and must be strictly greater than the server
		// interval. For example, last backup 90.5 minutes ago with an interval of 60 gives 90 >
		// 60, so true. With the default interval 0, anything under one minute gives 0 > 0, so
		// false. A missing last time (0) counts from the epoch and passes.
		if ((current - smsTime) / 1000 / 60 > SettingTools.readInt(context,
				"CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 书签间隔时间检查
	 * 
	 * @return
	 */
	private boolean checkBOOKMARKInternal() {
		long current = System.currentTimeMillis();
		long smsTime = SettingTools.readLong(context, "LAST_BOOKMARK_AUTO_BACKUP_TIME", 0L);
		if ((current - smsTime) / 1000 / 60 > SettingTools.readInt(context,
				"BOOKMARK_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0)) {
			return true;
		}
		return false;
	}

	/**
	 * 短信间隔时间检查
	 * 
	 * @return
	 */
	private boolean checkSMSInternal() {
		long current = System.currentTimeMillis();
		long smsTime = SettingTools.readLong(context, "LAST_SMS_AUTO_BACKUP_TIME", 0L);
		// Same minute arithmetic as the contact check, using the SMS keys.
		if ((current - smsTime) / 1000 / 60 > SettingTools.readInt(context,
				"SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 日历间隔时间检查
	 * 
	 * @return
	 */
	private boolean checkCalendarInternal() {
		long current = System.currentTimeMillis();
		long calendarTime = SettingTools.readLong(context, "LAST_CALENDAR_AUTO_BACKUP_TIME", 0L);
		// Same minute arithmetic as the contact check, using the calendar keys.
		if ((current - calendarTime) / 1000 / 60 > SettingTools.readInt(context,
				"CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0)) {
			return true;
		}
		return false;
	}

	private interface CallBackTask{
		public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException;
	}

	/**
	 * Wraps one task id: it relays each API callback to the host listener stored under that id,
	 * and on finish records the success state and releases the runner.
	 */
	class VirtualProgress implements ProgressListener {

		private TaskID taskID;
		
		public VirtualProgress(TaskID taskID) {
			this.taskID = taskID;
		}

		@Override
		public void onStart(Bundle bundle) {
			// No listener for this id means the callback is dropped; the task itself carries on.
			if (progressListenerMap.get(taskID) == null) {
				return;
			}
			progressListenerMap.get(taskID).onStart(bundle);
		}

		@Override
		public void onProgress(long current,
				long total, Bundle bundle) {
			if (progressListenerMap.get(taskID) == null) {
				return;
			}
			progressListenerMap.get(taskID).onProgress(current, total, bundle);
		}

		@Override
		public void onSubProgress(long current,
				long total, Bundle bundle) {
			if (progressListenerMap.get(taskID) == null) {
				return;
			}
			progressListenerMap.get(taskID)
					.onSubProgress(current, total, bundle);
		}

		@Override
		public void onFinish(Bundle bundle) {
			// State is saved before the host's onFinish, so the host sees the updated settings. A
			// failure in either is only logged, and the finally block still frees the runner,
			// including when a null bundle throws inside doFinishTask.
			try{
				doFinishTask(bundle);
				if (progressListenerMap.get(taskID) != null) {
					progressListenerMap.get(taskID).onFinish(bundle);
				}
			}catch(Exception e){
				LogUtil.e(e);
			}finally{
				stateAssig();
			}
		}

		private void stateAssig() {
			// runTaskIDSet is null until the first round starts. Removing the last id clears
			// bRunningCheck, which ends the round for execute().
			if(runTaskIDSet != null){
				runTaskIDSet.remove(taskID);
				if(runTaskIDSet.isEmpty()){
					bRunningCheck = false;
				}
			}
		}
		
		private void doFinishTask(Bundle bundle) {
			// 0 means success. Bundle.getInt returns 0 when the key is missing, so a bundle
			// without "result" is treated as a success.
			int result = bundle.getInt("result");
			if(result == 0){
				saveTaskState(bundle);
				Log.d(TAG, "自动备份-"+taskID+"-成功，保存状态");
			}else{
				Log.d(TAG, "自动备份-"+taskID+"-失败，原因:" + result);
			}
		}

		private void saveTaskState(Bundle bundle) {
			// An id of neither type saves nothing, but its finish still frees the runner.
			if(taskID instanceof BackupTaskID){
				switchBackupTaskId((BackupTaskID) taskID,bundle);
			}else if(taskID instanceof SyncTaskID){
				switchSyncTaskId((SyncTaskID) taskID,bundle);
			}
		}

		private void switchSyncTaskId(SyncTaskID taskID, Bundle bundle) {
			switch(taskID){
			case CONTACT:
				saveContactState(bundle);
				break;
			// Saves the time, which restarts the interval, then the current calendar version as
			// local_version (skipped if the lookup throws) and the CRC from the last check. A
			// later check with unchanged data and versions then returns false.
			case CALENDAR:
				// 最后日历自动备份时间
				SettingTools.saveLong(context, "LAST_CALENDAR_AUTO_BACKUP_TIME", System.currentTimeMillis());
				// 同步成功后记录日历客户端版本
				try {
					SettingTools.saveInt(context, "local_version", CalendarUtils.getCalendarVersion(context));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 日历同步任务保存CRC
				SettingTools.saveString(context, "CALENDAR_CRC", calendarTaskCRC);
				break;
			case BOOKMARK:
				SettingTools.saveLong(context, "LAST_BOOKMARK_AUTO_BACKUP_TIME", System.currentTimeMillis());
				break;
				default:
					break;
			}
		}

		private void saveContactState(Bundle bundle) {
			SettingTools.saveLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
			// Restarts the contact interval and stores the server version under
			// CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION.
			Long cloudVersion = ContactUtil.getServerVersion(context);
			SettingTools.saveLong(context, "CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION", cloudVersion);
		}

		private void switchBackupTaskId(BackupTaskID taskID, Bundle bundle) {
			switch(taskID){
			case SMS:
				saveSmsState(bundle);
				break;
			default :
				break;
			}
			
		}

		private void saveSmsState(Bundle bundle) {
			SettingTools.saveLong(context, "LAST_SMS_AUTO_BACKUP_TIME", System.currentTimeMillis());
			// Copies whatever is held under TEMP_CHECK_SMS_SUMTIME into CHECK_SMS_SUMTIME, then
			// sets the temp key back to 0.
			long dateTimeSum = SettingTools.readLong(context, "TEMP_CHECK_SMS_SUMTIME", 0L);
			SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", dateTimeSum);
			SettingTools.saveLong(context, "TEMP_CHECK_SMS_SUMTIME", 0L);
			Log.d(TAG, "短信时间总和已保存");
		}
	}
}
