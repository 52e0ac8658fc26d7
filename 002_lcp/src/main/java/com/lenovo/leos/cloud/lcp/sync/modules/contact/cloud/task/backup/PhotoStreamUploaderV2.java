/*
 * Uploads queued contact photos to cloud file storage in batch uploads, then registers the
 * uploaded photos with the contact service. Callers queue streams with addEntity and then call
 * execute, which sends everything queued as one batch and keeps the results. Once more than 50
 * results are pending, or a flush is requested, it posts them in one request. cancel can stop both
 * stages because the progress listener records the running task id and the request interceptor
 * keeps the HTTP request in flight.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.InputStreamEntity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.impl.simple.LCPFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamUploaderV2 implements HttpRequestMachine.RequestIntercepter {

	/**
	 * Results are committed once their count goes past this, so 51 pending results trigger a
	 * commit and 50 do not.
	 */
	private static final int PHOTO_INFO_COMMIT_SIZE = 50;
	private Context mContext;
	protected HttpRequestMachine httpMachine;
	private LCPFileAPIImpl<Entity<SimpleMetaInfo>> fileApi;
	private long currentTaskId;
	private List<Entity<SimpleMetaInfo>> entityList = new ArrayList<Entity<SimpleMetaInfo>>();
	private List<BatchResult.ResultObject> resultList = new ArrayList<BatchResult.ResultObject>();
	
	public PhotoStreamUploaderV2(Context context) {
		mContext = context;
		fileApi = LCPFileAPIImpl.getInstance(context, "portrait");
		httpMachine = new HttpRequestMachine();
		httpMachine.setRequestIntercepter(this);
	}

	/**
	 * Returns null without uploading when nothing is queued, otherwise the batch result. The queue
	 * is cleared whatever the outcome, and results are kept only when the batch reports 0. With
	 * isFlush true, every pending result is committed after this batch.
	 */
	public BatchResult execute(boolean isFlush) throws BusinessException {
		BatchResult result = null;
		if (entityList.size() == 0) {
			return null;
		}
		synchronized (entityList) {
			result = fileApi.batchUpload(new PhotoUploadProgressListener(), entityList);
			entityList.clear();
			if (result != null && result.getResult() == 0) {
				resultList.addAll(result.getResultList());
				// If commitPhotoInfo throws, the clear below is skipped and the pending results
				// stay for the next commit.
				if (resultList.size() > PHOTO_INFO_COMMIT_SIZE || isFlush) {
					commitPhotoInfo();
					// committed entries must not be sent again with the next batch
					resultList.clear();
				}
			}	
		}
		return result;
	}
	
	/**
	 * Builds {"pt":[{sid,path,photolength},...]} from the pending results and posts it to the
	 * contact server. Each result's name is used as the sid, since addEntity names entities by
	 * contact sid. A nonzero result code becomes a BusinessException carrying the response text,
	 * and JSON or I/O errors become a bare BusinessException.
	 */
	private void commitPhotoInfo() throws BusinessException {
		try {
			JSONObject postData = new JSONObject();
			JSONArray infos = new JSONArray();
			for (BatchResult.ResultObject info : resultList) {
				JSONObject json = new JSONObject();
				json.put("sid", info.getName());
				json.put("path", info.getPath());
				json.put("photolength", info.getLength());
				infos.put(json);
			}
			postData.put("pt", infos);
			LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
			BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), "v5/photobackup.action", lenovoId,
					"contact.service.example");
			String respStr = httpMachine.postForText(roller, postData.toString());
			CommonSyncResponse backupResponse = new CommonSyncResponse(respStr);
			if (backupResponse.getResult() != 0) {
				throw new BusinessException(respStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BusinessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new BusinessException();
		}
	}
	
	/**
	 * Queues the stream as a JPEG entity named by the contact sid; nothing is sent until execute.
	 */
	public void addEntity(String contactSid, InputStream inputStream) {
		InputStreamEntity<SimpleMetaInfo> entity = new InputStreamEntity<SimpleMetaInfo>(inputStream, contactSid,
				"image/jpg");
		entityList.add(entity);
	}
	
	/**
	 * The task id is positive only between the listener's onStart and onFinish, and request is set
	 * only while an HTTP call is running.
	 */
	public void cancel() {
		if (currentTaskId > 0) {
			fileApi.cancel(currentTaskId);
		}
		if (request != null) {
			request.abort();
		}
	}
	
	private class PhotoUploadProgressListener implements ProgressListener {

		@Override
		public void onStart(Bundle startInfo) {
			currentTaskId = startInfo.getLong("taskId");
		}
		
		@Override
		public void onProgress(long progress, long max, Bundle extraInfo) {
		}
		
		@Override
		public void onSubProgress(long progress, long max, Bundle extraInfo) {
		}

		@Override
		public void onFinish(Bundle finishInfo) {
			currentTaskId = 0;
		}
		
	}
	
	private HttpRequestBase request;
	
	/**
	 * Captures each request as it starts so cancel can abort it; afterRequest drops it once the
	 * response arrives.
	 */
	@Override
	public boolean beforeRequest(HttpRequestBase httpRequest, Exception retryReasonException) {
		request = httpRequest;
		return false;
	}

	@Override
	public void afterRequest(HttpRequestBase httpRequest, HttpResponse httpResponse) {
		request = null;
	}

}
