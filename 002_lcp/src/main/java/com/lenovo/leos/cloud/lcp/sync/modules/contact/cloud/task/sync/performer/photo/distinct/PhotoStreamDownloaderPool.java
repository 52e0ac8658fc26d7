package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The counterpart of PhotoStreamUploaderPool: spreads the photos of a restore over a few
 * downloaders that run at once, and returns when all have ended and committed. The visitor may be
 * called from several threads; commits lock this pool.
 */
public class PhotoStreamDownloaderPool {
	/**
	 * Each downloader gets its own thread during execute, so at most five downloads run at once.
	 */
	private static final int DEFAULT_POOL_SIZE = 5;

	private final List<PhotoStreamDownloaderV2ForDistinct> pool = new ArrayList<PhotoStreamDownloaderV2ForDistinct>();
	private List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> portraitList;
	private PhotoStreamDownloaderV2ForDistinct.AutoCommitPhotoVisitor visitor;

	public PhotoStreamDownloaderPool(Context context) {
		for (int i = 0; i < DEFAULT_POOL_SIZE; i++) {
			// This pool is each downloader's commit lock, so their final commits never overlap.
			pool.add(new PhotoStreamDownloaderV2ForDistinct(context, this));
		}
	}

	public void setVisitor(PhotoStreamDownloaderV2ForDistinct.AutoCommitPhotoVisitor visitor) {
		this.visitor = visitor;
	}

	public void setPortraitList(List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> portraitList) {
		this.portraitList = portraitList;
	}

	/** Runs the downloads; the first failure of any downloader is thrown once all have ended. */
	public void execute() throws IOException, BusinessException {
		for (int i = 0; i < portraitList.size(); i++) {
			// Round robin. For example, 12 photos give downloaders 0 and 1 three each and the
			// other three two each.
			pool.get(i % pool.size()).addItem(portraitList.get(i));
		}
		// Only the first failure is kept. The array lets the threads write it, and locking it
		// orders their writes.
		final Exception[] failure = new Exception[1];
		List<Thread> threads = new ArrayList<Thread>();
		for (final PhotoStreamDownloaderV2ForDistinct downloader : pool) {
			downloader.setVisitor(visitor);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						downloader.execute();
					} catch (Exception e) {
						synchronized (failure) {
							if (failure[0] == null) {
								failure[0] = e;
							}
						}
					}
				}
			});
			threads.add(t);
			t.start();
		}
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// All downloaders are asked to stop, and the interrupt flag is set again for the
				// caller.
				cancel();
				Thread.currentThread().interrupt();
			}
		}
		// IOException and BusinessException keep their type. Any other failure is wrapped in a
		// BusinessException.
		if (failure[0] instanceof IOException) {
			throw (IOException) failure[0];
		} else if (failure[0] instanceof BusinessException) {
			throw (BusinessException) failure[0];
		} else if (failure[0] != null) {
			throw new BusinessException(failure[0]);
		}
	}

	public void cancel() {
		for (PhotoStreamDownloaderV2ForDistinct downloader : pool) {
			downloader.cancel();
		}
	}
}
