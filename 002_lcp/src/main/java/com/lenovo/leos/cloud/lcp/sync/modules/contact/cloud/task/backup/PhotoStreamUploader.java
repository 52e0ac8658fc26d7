/*
 * Queues photo streams as MimeItems. When run through the PhotoStreamExecutor base, it posts all
 * queued items in one multipart request to the path given at construction, then checks the JSON
 * answer. executeHttpMaker empties the queue, so each execute sends only the items added since the
 * previous one, and an empty queue returns null without posting. Each part is named by the contact
 * sid, or by the sid plus the adler value when one is present.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.ByteInputStreamBody;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * 上传图片的网络处理者
 * 
 */
public class PhotoStreamUploader extends PhotoStreamExecutor {

	private String contactPhotoBackupUrl = null;
	/**
	 * The queue cleared by each request; items accumulate here between executes.
	 */
	private List<MimeItem> uploadItems = new ArrayList<MimeItem>();

	public PhotoStreamUploader(Context context, String contactPhotoBackupUrl) {
		super(context);

		this.contactPhotoBackupUrl = contactPhotoBackupUrl;
	}

	@Override
	protected String getBizUrl() {
		return contactPhotoBackupUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller)
			throws IOException {

		// With no queued items, executeHttpMaker returns null instead of posting.
		if (uploadItems.size() == 0) {
			return null;
		}

		MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		synchronized (uploadItems) {
			for (MimeItem item : uploadItems) {
				InputStreamBody inputPart = new ByteInputStreamBody(
						item.inputStream, buildPartName(item));
				multipartEntity.addPart(buildPartName(item), inputPart);
			}
			// Clearing right after the parts are built means the next batch starts empty.
			uploadItems.clear();
		}
		
		return httpMachine.post(roller, multipartEntity);
	}

	private String buildPartName(MimeItem item) {
		// Example: sid "12" with adler "abc" gives "SID:12;ADLER:abc". An empty or null adler
		// gives just "12".
		if (TextUtils.isEmpty(item.adler)) {
			return item.contactSid;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SID").append(":").append(item.contactSid).append(";")
				.append("ADLER").append(":").append(item.adler);
		return sb.toString();
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException {
		try {
			// An answer whose result is not 0 fails the upload; an error while releasing is ignored.
			CommonSyncResponse backupResponse = new CommonSyncResponse(EntityUtils.toString(response.getEntity(), "UTF-8"));
			// Any non-zero result becomes an IOException carrying the server's error text. A JSON
			// parse error is wrapped the same way.
			if (backupResponse.getResult() != 0) {
				throw new IOException("photo backup failed: " + backupResponse.getError());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			try {
				// The response is released whether parsing succeeded or failed.
				HttpRequestMachine.recycleHttpResponse(response);
			} catch (IOException e) {
			}
		}
	}

	public void addMimeItem(MimeItem item) {
		uploadItems.add(item);
	}

	public void addMimeItem(String contactSid, InputStream inputStream) {
		MimeItem item = new MimeItem(contactSid, inputStream);
		uploadItems.add(item);
	}

	public void addMimeItem(String contactSid, String adler,
			InputStream inputStream) {
		MimeItem item = new MimeItem(contactSid, adler, inputStream);
		uploadItems.add(item);
	}

	public int getMimeItemCount() {
		return uploadItems.size();
	}

	/**
	 * Returns the live queue; setUploadItems replaces it outright.
	 */
	public List<MimeItem> getUploadItems() {
		return uploadItems;
	}

	public void setUploadItems(List<MimeItem> uploadItems) {
		this.uploadItems = uploadItems;
	}

	/**
	 * One upload part: the contact sid, the photo stream and an optional adler value, which stays
	 * null with the two-argument constructor.
	 */
	public static class MimeItem {
		public String contactSid = null;
		public String adler = null;
		public InputStream inputStream = null;

		public MimeItem(String contactSid, InputStream inputStream) {
			this.contactSid = contactSid;
			this.inputStream = inputStream;
		}

		public MimeItem(String contactSid, String adler, InputStream inputStream) {
			this.contactSid = contactSid;
			this.inputStream = inputStream;
			this.adler = adler;
		}

	}
}
