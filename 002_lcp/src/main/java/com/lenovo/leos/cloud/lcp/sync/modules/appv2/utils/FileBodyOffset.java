/*
 * Multipart file body that sends only a slice of a file: size bytes starting at offset. writeTo
 * copies the slice in 8 KiB reads, polls an optional task for cancellation, and reports the
 * running byte count to an optional listener. getContentLength returns the same clamped size, so
 * the declared length matches the bytes written.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.FileUploadProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyOffset extends FileBody {

	public static final int BUFFER_SIZE = 8192;

	/**
	 * Slice length after clamping to the bytes left past offset.
	 */
	private long size;

	private long offset;

	private int progress = 0;

	/**
	 * Polled between reads; a cancelled task aborts the write.
	 */
	private Task mCancel;

	private FileUploadProgressListener mProgressListener;
	private AppInfo appInfo;

	public FileBodyOffset(AppInfo appInfo, File file, String mimeType, String charset, long offset,
			long size) {
		super(file, file.getName(), mimeType, charset);
		this.appInfo=appInfo;
		this.size = size;
		this.offset = offset;
		long length = file.length();
		// The size is capped at length minus offset; e.g. a 100-byte file at offset 10
		// allows at most 90 bytes. The cast truncates to int.
		this.size = (int) Math.min(size, length - offset);
	}

	public FileBodyOffset(AppInfo appInfo, File file, String charset, long offset, long size) {
		// Same as the other constructor, with the MIME type fixed to application/octet-stream.
		super(file, file.getName(), "application/octet-stream", charset);
		this.appInfo=appInfo;
		this.size = size;
		this.offset = offset;
		long length = file.length();
		this.size = (int) Math.min(size, length - offset);
	}

	/**
	 * Either argument may be null, which turns off progress or cancellation.
	 */
	public void setListener(FileUploadProgressListener listener, Task cancel) {
		this.mProgressListener = listener;
		this.mCancel = cancel;

	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Streams the whole file from its first byte; only writeTo applies offset and size.
		return new FileInputStream(this.getFile());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		InputStream in = new FileInputStream(this.getFile());

		try {
			// Moves past the bytes before the slice.
			in.skip(offset);
			long remaing = size;

			byte[] tmp = new byte[BUFFER_SIZE];
			int len = -1;
			while ((len = in.read(tmp)) != -1) {
				if (mCancel != null && mCancel.isCancelled()) {
					// The cancel cause is wrapped in IOException so it can pass through writeTo's
					// signature.
					throw new IOException(new UserCancelException());
				}
				// The final read is cut to the bytes that remain, so no more than size bytes
				// are sent.
				if (remaing > len) {
					remaing -= len;
					out.write(tmp, 0, len);
					// Progress is cumulative. For a 20000-byte slice, reads report 8192, then
					// 16384, and the last read writes the 3616 bytes that remain and reports
					// 20000.
					updateProgress(size - remaing);
				} else {
					Log.d("File", len + "/" + (remaing + 1));
					out.write(tmp, 0, (int) remaing);
					remaing = 0;
					updateProgress(size - remaing);
					break;
				}
			}

			out.flush();
		} finally {
			in.close();
		}
	}

	protected void updateProgress(long transportSize) {
		if (mProgressListener != null) {
			mProgressListener.onUpload(appInfo, transportSize, false);
		}
	}

	/**
	 * Declared length is the slice size, not the file length.
	 */
	@Override
	public long getContentLength() {

		return size;
	}

}
