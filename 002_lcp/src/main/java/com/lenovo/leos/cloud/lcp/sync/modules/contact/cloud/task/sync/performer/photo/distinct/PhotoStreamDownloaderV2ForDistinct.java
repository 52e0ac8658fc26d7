package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads a share of the photos of a restore, one by one: a path on the contact server, or an
 * object key of the "portrait" bucket in the object storage. Each photo goes to the visitor, which
 * queues its database operations in this downloader's ops; what is left is committed here when the
 * downloads end, under the lock that the visitor commits under.
 */
public class PhotoStreamDownloaderV2ForDistinct {
	private static final String REALM = "contact.cloud.example";
	private static final String PORTRAIT_BUCKET = "portrait";

	public interface AutoCommitPhotoVisitor {
		void onVisit(String contactSid, byte[] photoBytes, PhotoStreamDownloaderV2ForDistinct photoDownloader);
	}

	/** One photo: its sid and either its path (NFS) or its object key (pilot). */
	public static class DownloadMimeItem {
		public final String sid;
		public final String path;
		public final String objectKey;

		public DownloadMimeItem(String sid, String path, String objectKey) {
			this.sid = sid;
			this.path = path;
			this.objectKey = objectKey;
		}
	}

	private final Context mContext;
	private final Object commitLock;
	private final HttpRequestMachine httpMachine = new HttpRequestMachine();
	private final List<DownloadMimeItem> items = new ArrayList<DownloadMimeItem>();
	private final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	/**
	 * Zeroed after the final commit of ops.
	 */
	private long opsTransactionCounter;
	private AutoCommitPhotoVisitor visitor;
	private volatile boolean cancelled;

	public PhotoStreamDownloaderV2ForDistinct(Context context, Object commitLock) {
		this.mContext = context;
		this.commitLock = commitLock;
	}

	public void addItem(DownloadMimeItem item) {
		items.add(item);
	}

	public void setVisitor(AutoCommitPhotoVisitor visitor) {
		this.visitor = visitor;
	}

	public void execute() throws IOException, BusinessException {
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		final Map<String, String> key2sid = new HashMap<String, String>();
		for (DownloadMimeItem item : items) {
			// Cancellation is checked before each item, so a path download under way finishes
			// first.
			if (cancelled) {
				throw new UserCancelException();
			}
			// A non-empty path takes precedence over an object key. An item with neither is
			// skipped.
			if (item.path != null && item.path.length() > 0) {
				BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), item.path, lenovoId, REALM);
				// Path photos are fetched and visited one by one in the loop. Object keys are only
				// collected here.
				visitor.onVisit(item.sid, httpMachine.getForBytes(roller), this);
			} else if (item.objectKey != null) {
				// Keyed by object key, so items sharing a key keep only the last sid.
				key2sid.put(item.objectKey, item.sid);
			}
		}
		// The object storage is logged into only when a key was collected.
		if (!key2sid.isEmpty()) {
			PilotAPI pilot = PilotAPI.getInstance(PORTRAIT_BUCKET);
			pilot.ensureLogin(REALM, lenovoId.getSt(REALM));
			pilot.batchDownload(new ArrayList<String>(key2sid.keySet()), null, new BatchResult.BatchDownloadVisitor() {
				@Override
				public void onVisit(String key, byte[] content) {
					visitor.onVisit(key2sid.get(key), content, PhotoStreamDownloaderV2ForDistinct.this);
				}
			});
		}
		// The remaining ops are committed under the shared lock the visitor commits under. An
		// exception or cancel above skips this commit, and queued ops stay uncommitted.
		synchronized (commitLock) {
			ContactDButil.commitOperations(mContext, ops);
			opsTransactionCounter = 0;
		}
	}

	public void cancel() {
		cancelled = true;
	}

	public ArrayList<ContentProviderOperation> getOps() {
		return ops;
	}

	public long getOpsTransactionCounter() {
		return opsTransactionCounter;
	}

	public void setOpsTransactionCounter(long opsTransactionCounter) {
		this.opsTransactionCounter = opsTransactionCounter;
	}
}
