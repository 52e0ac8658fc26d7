/*
 * Fakes a smooth percentage for a contact sync whose real progress arrives in coarse steps. A
 * background ProgressUpdateThread raises a mock value by one each tick, up to 98, reports it to
 * the MockProgressListener, then sleeps for a shared interval. estimateProgress sets the starting
 * interval from the expected backup and restore time, which is counted from the checksum responses
 * and the CONTACT_SYNC_RULE setting. repairEstimateProgress then adjusts the interval each tick by
 * comparing the mock value with the real one fed in through onTaskUpdateProgress. Set the
 * checksums before estimateProgress, and call startProgress once, before pause, resume or end.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

public class ProgressMocker {
	
	/**
	 * Bounds, in milliseconds per percent, that repairEstimateProgress clamps the tick interval
	 * into, however far off the estimate is.
	 */
	private static final int MIN_PROGRESS_UPDATE_INTERNAL = 200; // 0.2s
	private static final int MAX_PROGRESS_UPDATE_INTERNAL = 6000; // 6s
	
	/**
	 * Per-tick changes applied by repairEstimateProgress when mock and real progress differ by
	 * more than 10 points; slowing down uses a larger step than speeding up.
	 */
	private static final int STEP_PROGRESS_UPDATE_INTERNAL_INCREASE = 600; // increase 0.6s
	private static final int STEP_PROGRESS_UPDATE_INTERNAL_DECREASE = 400; // decrease 0.4s
	
	/**
	 * Sleep between mock increments. The update thread reads it, and both estimateProgress and
	 * repairEstimateProgress rewrite it.
	 */
	private int currentProgressUpdateInternal = 1000; // 1s
	private int estimateProgressUpdateInternal;
	
	private int currentTaskProgress;
	private int currentMockProgress;
	
	private ProgressUpdateThread progressUpdate;
	
	private MockProgressListener mockProgressListener;
	
	private SyncChecksumResponse contactChecksum;
	private PhotoChecksumResponse portraitChecksum;
	
	private Context context;
	private RawContactDao contactDao;
	
	/**
	 * Creates the update thread but does not start it; nothing ticks until startProgress.
	 */
	public ProgressMocker(Context context, MockProgressListener mockProgressListener) {
		this.context = context;
		this.contactDao = BizFactory.newRawContactDao(context);
		this.mockProgressListener = mockProgressListener;
		this.progressUpdate = new ProgressUpdateThread();
	}
	
	/**
	 * Thread.start throws IllegalThreadStateException on a second call, so one ProgressMocker
	 * drives a single run.
	 */
	public void startProgress() {
		progressUpdate.start();
	}
	
	/**
	 * Clears the loop flag, and the thread exits after its current sleep. It never sends 100;
	 * reaching 100 is left to the caller.
	 */
	public void endProgress() {
		progressUpdate.stopUpdate();
	}
	
	/**
	 * While paused, the loop keeps checking the flag but neither advances nor notifies.
	 */
	public void pauseProgress() {
		progressUpdate.pauseUpdate();
	}
	
	public void resumeProgress() {
		progressUpdate.resumeUpdate();
	}
	
	/**
	 * Runs on its own thread because the cost functions read settings and may query the contact
	 * database. Example: a backup cost of 15.95 s plus a restore cost of 36.8 s gives 52.75, which
	 * the cast cuts to 52 before scaling; with the mock at 10 the interval becomes 52000 / 90 =
	 * 577 ms. With no checksums set, both costs are 0 and the interval becomes 0, which the next
	 * repairEstimateProgress raises to 200.
	 */
	public void estimateProgress() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				float estimateTime = computeSyncCost();
				
				// spread the estimated seconds over the remaining percent steps, in ms
				estimateProgressUpdateInternal = (int) estimateTime * 1000 / (100 - currentMockProgress);
				currentProgressUpdateInternal = estimateProgressUpdateInternal;
			}
		}).start();
	}
	
	private float computeSyncCost() {
		return computeBackupCost() + computeRestoreCost();
	}
	
	/**
	 * T=8.0+(X/100+1)*0.45+Y*2.2  (S)
	 * 此处的联系人需要考虑筛选规则
	 * @return seconds
	 */
	private float computeBackupCost() {
		return BackupCostBaseline.computeBackupCost(getBackupContact(), getBackupPortrait());
	}
	
	
	/**
	 * Counts contacts to upload, or 0 when no contact checksum is set. Sync type 1 counts every
	 * local contact. Otherwise rule 1 sums the CAdd, CDiff and CDel lists plus the SAdd, SDiff and
	 * SDel lists, rule 2 uploads nothing, and any other rule, including the default 0, counts only
	 * the C lists.
	 */
	private int getBackupContact() {
		int backupContacts = 0;
		if(contactChecksum != null) {
			if(contactChecksum.getSyncType() == 1) {
				backupContacts = contactDao.queryLocalContactNumber();
			} else {
				int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", 0);
				switch(syncRule) {
				case 1:
					backupContacts = contactChecksum.getContactCAdd().size() +
							contactChecksum.getContactCDiff().size() +
							contactChecksum.getContactCDel().size();
					backupContacts += contactChecksum.getContactSAdd().size() +
							contactChecksum.getContactSDiff().size() +
							contactChecksum.getContactSDel().size();

					break;
				case 2:
					backupContacts = 0;
					break;
				default:
					backupContacts = 
						contactChecksum.getContactCAdd().size() +
						contactChecksum.getContactCDiff().size() +
						contactChecksum.getContactCDel().size();
					break;					
				}
			}	
		} 	
		return backupContacts;
	}
	
	/**
	 * Same rule split for portraits: rule 1 adds CDiff, CAdd, SDiff and SDel, rule 2 gives 0, and
	 * other rules count CDiff and CAdd. These lists must be non-null here, since only the restore
	 * count guards against null.
	 */
	private int getBackupPortrait() {
		int backupPortraits = 0;
		if(portraitChecksum != null) {
			int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", 0);
			switch(syncRule) {
			case 1:
				backupPortraits = portraitChecksum.getPortraitCDiff().size() +
						portraitChecksum.getPortraitCAdd().size() +
						portraitChecksum.getPortraitSDiff().length() +
						portraitChecksum.getPortraitSDel().size();
				break;
			case 2:
				backupPortraits = 0;
				break;
			default:
				backupPortraits = portraitChecksum.getPortraitCDiff().size() +
						portraitChecksum.getPortraitCAdd().size();
				break;
			
			}
		}
		return backupPortraits;
	}
	
	/**
	 * @return seconds
	 */
	private float computeRestoreCost() {
		// RestoreCostBaseline's method is also named computeBackupCost, but it applies the restore
		// constants.
		return RestoreCostBaseline.computeBackupCost(getRestoreContact(), getRestorePortrait());
	}
	
	/**
	 * Mirror of getBackupContact for downloads: rule 1 restores nothing, rule 2 sums all six C and
	 * S lists, and other rules count only SDiff, SDel and SAdd. The sync type is not consulted
	 * here.
	 */
	private int getRestoreContact() {
		int backupContacts = 0;
		if(contactChecksum != null) {
			int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", 0);
			switch(syncRule) {
			case 1:
				backupContacts = 0;
				break;
			case 2:
				backupContacts = contactChecksum.getContactSDiff().size() +
						contactChecksum.getContactSDel().size() +
						contactChecksum.getContactSAdd().size() +
						contactChecksum.getContactCDiff().size() +
						contactChecksum.getContactCDel().size() +
						contactChecksum.getContactCAdd().size();
				break;
			default:
				backupContacts = 
					contactChecksum.getContactSDiff().size() +
					contactChecksum.getContactSDel().size() +
					contactChecksum.getContactSAdd().size();
				break;
			}
		}
		return backupContacts;
	}
	
	private int getRestorePortrait() {
		int backupPortraits = 0;
		if(portraitChecksum != null) {
			int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", 0);
			switch(syncRule) {
			case 1:
				backupPortraits = 0;
				break;
			case 2:
				// Each list may be null, and then it counts as 0.
				int cdiffCnt = portraitChecksum.getPortraitCDiff() == null ? 0 : portraitChecksum.getPortraitCDiff().size();
				int sdiffCnt = portraitChecksum.getPortraitSDiff() == null ? 0 : portraitChecksum.getPortraitSDiff().length();
				int saddCnt = portraitChecksum.getPortraitSAdd() == null ? 0 : portraitChecksum.getPortraitSAdd().length();
				backupPortraits = cdiffCnt + sdiffCnt + saddCnt;
				break;
			default:
				// These reuse the variables declared under case 2, because all cases share one
				// switch scope; they are assigned here before use.
				sdiffCnt = portraitChecksum.getPortraitSDiff() == null ? 0 : portraitChecksum.getPortraitSDiff().length();
				saddCnt = portraitChecksum.getPortraitSAdd() == null ? 0 : portraitChecksum.getPortraitSAdd().length();
				backupPortraits = sdiffCnt + saddCnt;
				break;
			}
		}
		return backupPortraits;
	}
	
	/**
	 * Called once per tick, before the sleep. Example: mock 40 and real 25 give a gap of 15, so
	 * 1000 ms becomes 1600; mock 20 and real 35 give -15, so 1000 becomes 600. A gap of exactly
	 * ±10 leaves the interval unchanged.
	 */
	private void repairEstimateProgress() {
		int tmpInternal = 0;
		
		// slow down when the mocked progress runs ahead, speed up when it lags behind
		int gap = currentMockProgress - currentTaskProgress;
		if(gap > 10) {
			tmpInternal = currentProgressUpdateInternal + STEP_PROGRESS_UPDATE_INTERNAL_INCREASE;
		} else if(gap < -10) {
			tmpInternal = currentProgressUpdateInternal - STEP_PROGRESS_UPDATE_INTERNAL_DECREASE;
		} else {
			tmpInternal = currentProgressUpdateInternal;
		}
		
		// Clamps the interval to 200..6000 ms, which also lifts a zero or negative interval from
		// estimateProgress.
		tmpInternal = tmpInternal > MAX_PROGRESS_UPDATE_INTERNAL ? MAX_PROGRESS_UPDATE_INTERNAL : tmpInternal;
		tmpInternal = tmpInternal < MIN_PROGRESS_UPDATE_INTERNAL ? MIN_PROGRESS_UPDATE_INTERNAL : tmpInternal;
		
		currentProgressUpdateInternal = tmpInternal;
	}
	
	
	
	public SyncChecksumResponse getContactChecksum() {
		return contactChecksum;
	}

	public void setContactChecksum(SyncChecksumResponse contactChecksum) {
		this.contactChecksum = contactChecksum;
	}
	
	public PhotoChecksumResponse getPortraitChecksum() {
		return portraitChecksum;
	}
	
	public void setPortraitChecksum(PhotoChecksumResponse portraitChecksumResponse) {
		this.portraitChecksum = portraitChecksumResponse;
	}

	public void onTaskUpdateProgress(int progress) {
		currentTaskProgress = progress;
	}

	/**
	 * Reports against a fixed total of 100. When the update thread calls this, the listener runs
	 * on that thread.
	 */
	public void notifyProgress(int curProgress) {
		currentMockProgress = curProgress;
		if(mockProgressListener != null) {

			mockProgressListener.onMockProgress(currentMockProgress, 100);
		}
	}
	
	
	
	/**
	 * Both flags start true, so once started the thread ticks at once without needing
	 * resumeProgress.
	 */
	class ProgressUpdateThread extends Thread {
		
		/**
		 * Set from other threads, hence volatile.
		 */
		volatile boolean bContinuUpdateProgress = true;
		volatile boolean bTaskRuning = true;
		/**
		 * Touched only by this thread; held at 98 so the mock never claims completion.
		 */
		int curProgress = 0;
		
		@Override
		public void run() {
			
			while(bTaskRuning) {
				if(bContinuUpdateProgress) {
					
					curProgress++;
					
					curProgress = curProgress > 98 ? 98 : curProgress;
					
					notifyProgress(curProgress);
					
					repairEstimateProgress();
					
					try {
						
						sleep(currentProgressUpdateInternal);
						
					} catch (InterruptedException e) {
						// The interruption is only printed, and the loop goes on to its next
						// check.
						e.printStackTrace();
					}
				}
			}
		}
		
		public void stopUpdate() {
			bTaskRuning = false;
		}
		
		public void pauseUpdate() {
			bContinuUpdateProgress = false;
		}
		
		public void resumeUpdate() {
			bContinuUpdateProgress = true;
		}
		
	}
	
	public interface MockProgressListener {
		void onMockProgress(int progress, int total);
	}
	
	// 备份 基准
	private static class BackupCostBaseline {
		/**
		 * Backup formula constants: an 8 s base, 0.45 s per started block of 100 contacts, and 2.2
		 * s per portrait.
		 */
		private final static float contactBaseCost = 8.0f;
		private final static float contactStepCost = 0.45f;
		private final static float onePortraitCost = 2.2f;
		private final static int CONTACT_COST_STEP_SIZE = 100;
		
		/**
		 * T=8.0+(X/100+1)*0.45+Y*2.2  (S)
		 * 
		 * @return cost, seconds
		 */
		public static float computeBackupCost(int contactNumber, int portraitNumber) {
			// With nothing to transfer, the cost is 0 and the base time is not added. Example: 250
			// contacts and 3 portraits give 250/100+1 = 3 blocks, so 1.35 s, plus 6.6 s and the 8
			// s base, for 15.95 s.
			if(contactNumber <= 0 && portraitNumber <= 0) {
				return 0;
			}
			
			float contactCost = 0.0f;
			if(contactNumber > 0) {
				contactCost = (contactNumber / CONTACT_COST_STEP_SIZE + 1) * contactStepCost;
			}
			
			float portraitCost = 0.0f;
			if(portraitNumber > 0) {
				portraitCost = portraitNumber * onePortraitCost;
			}
			
			return contactBaseCost + contactCost + portraitCost;
		}
	}
	
	// 恢复 基准
	private static class RestoreCostBaseline {
		/**
		 * Restore constants: a 17 s base, 4.8 s per started block of 100 contacts, and 1.8 s per
		 * portrait.
		 */
		private final static float contactBaseCost = 17.0f;
		private final static float contactStepCost = 4.8f;
		private final static float onePortraitCost = 1.8f;
		private final static int CONTACT_COST_STEP_SIZE = 100;
		
		/**
		 * (T=17.0+(X/100+1)*4.8+Y*1.8) (S)
		 * 
		 * @return cost, seconds
		 */
		public static float computeBackupCost(int contactNumber, int portraitNumber) {
			if(contactNumber <= 0 && portraitNumber <= 0) {
				return 0;
			}
			
			float contactCost = 0.0f;
			if(contactNumber > 0) {
				// Integer division: 1 and 99 contacts both cost one block, while 100 costs two.
				// Example: 250 contacts and 3 portraits give 3 × 4.8 = 14.4 s, plus 5.4 s and the
				// 17 s base, for 36.8 s.
				contactCost = (contactNumber / CONTACT_COST_STEP_SIZE + 1) * contactStepCost;
			}
			
			float portraitCost = 0.0f;
			if(portraitNumber > 0) {
				portraitCost = portraitNumber * onePortraitCost;
			}
			
			return contactBaseCost + contactCost + portraitCost;
		}
	}
}
