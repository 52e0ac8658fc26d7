/*
 * Spreads photo uploads over a fixed pool of PhotoStreamUploaders posting to the v5 stream photo
 * backup path, five by default. Item cur goes to uploader cur % poolSize. When that uploader holds
 * 30 items, flush starts a thread for each idle uploader holding items. It then blocks, polling
 * every 2 s, until every uploader reports finished, and returns a status code. A non-zero status
 * from a flush triggered inside addMimeItem is kept in pendingResult and returned by the next
 * flush. close cancels uploaders that are still running.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoStreamUploaderPool {

	private static final int DEFAULT_POOL_SIZE = 5;
	private static final int UPLODER_ITEM_SIZE = 30;

	private List<PhotoStreamUploader> pool;
	private int result = 0;
	/**
	 * Holds a failure from an automatic flush until an explicit flush returns it.
	 */
	private int pendingResult = 0;
	
	public PhotoStreamUploaderPool(Context context) {
		this(context, DEFAULT_POOL_SIZE);
	}

	public PhotoStreamUploaderPool(Context context, int poolSize) {
		pool = new ArrayList<PhotoStreamUploader>(poolSize);
		for (int i = 0; i < poolSize; i++) {
			pool.add(new PhotoStreamUploader(context, "v5/stream/photobackup.action"));
		}
	}
	
	/**
	 * 
	 * 添加一个上传任务，当前上传者积满UPLODER_ITEM_SIZE个后执行flush
	 * 
	 */
	public void addMimeItem(String contactSid, String adler, InputStream is, int cur) {
		
		PhotoStreamUploader freeUploader = getCurUploader(cur);
		freeUploader.addMimeItem(contactSid, adler, is);
		// Only the uploader just filled is checked, but flush then sends every idle uploader that
		// holds items.
		if (freeUploader.getMimeItemCount() >= UPLODER_ITEM_SIZE) {
			int code = flush();
			if (code != 0) {
				pendingResult = code;
			}
		}
	}
	
	private PhotoStreamUploader getCurUploader(int cur) {
		// Example: with 5 uploaders, cur 7 goes to uploader 2, so consecutive cur values rotate
		// through the pool.
		int index = cur % pool.size();
		return pool.get(index);
	}

	private void executeUploader(final PhotoStreamUploader freeUploader) {
		freeUploader.prepare();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					freeUploader.execute();
				} catch (BusinessException e) {
					LogUtil.w(e);
					// Worker threads write the shared result, so the last failure wins; flush first sets
					// it to any earlier unreported failure, else 0.
					result = 3;
				} catch (Exception e) {
					LogUtil.e(e);
					result = 2;
				}
			}
		}).start();
	}

	private void waitAllUploadFinish() {
		// Loops until all uploaders report finished. An interrupt is only printed, and polling
		// continues.
		while (true) {
			boolean isFinish = true;
			for (PhotoStreamUploader uploader : pool) {
				if (!uploader.isFinish()) {
					isFinish = false;
					break;
				}
			}
			
			if (isFinish) {
				break;
			}
			
			// wait 2s
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 执行上传任务，并返回结果状态码。<br>
	 * 包括所有任务的操作后执行完毕返回！
	 * 
	 * @return 0 成功，3 业务错误，2 其他错误
	 */
	public int flush() {
		// Starts from any earlier unreported failure and clears it, so each failure is returned
		// once.
		result = pendingResult;
		pendingResult = 0;
		for (PhotoStreamUploader uploader : pool) {
			// Busy uploaders are not started again. The wait below still covers them.
			if (uploader.isFinish() && uploader.getMimeItemCount() > 0) {
				executeUploader(uploader);
			}
		}
		
		// result is only complete after all uploaders have finished
		waitAllUploadFinish();
		return result;
	}
	
	public void close() {
		// 取消所有未完成的线程
		for (PhotoStreamUploader uploader : pool) {
			// close does not wait for the cancelled uploaders to stop.
			if(!uploader.isFinish()) {
				uploader.cancel();
			}
		}
	}

}
