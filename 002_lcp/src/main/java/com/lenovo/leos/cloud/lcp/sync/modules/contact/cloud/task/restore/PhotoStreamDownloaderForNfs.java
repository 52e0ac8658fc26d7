/*
 * Posts the serialized restore request to the business URL fixed at construction, then parses the
 * JSON answer and passes each decoded photo, keyed by its sid, to the visitor. setRequestBody must
 * be called before the request is built. Without a body, or with one that has no restore data, no
 * request is sent and null is returned.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.Context;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the photos of a ContactPhotoRestoreRequest. The server answers
 * {"result", "pt":[{"sid", "img": base64 photo bytes}]}; each photo goes to the visitor.
 */
public class PhotoStreamDownloaderForNfs extends PhotoStreamExecutor {
	private final String bizUrl;
	private ContactPhotoRestoreRequest requestBody;

	public PhotoStreamDownloaderForNfs(Context context, String bizUrl) {
		super(context);
		this.bizUrl = bizUrl;
	}

	public void setRequestBody(ContactPhotoRestoreRequest requestBody) {
		this.requestBody = requestBody;
	}

	@Override
	protected String getBizUrl() {
		return bizUrl;
	}

	@Override
	protected HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException {
		// Both checks run before any network call, so an empty restore costs no round trip.
		if (requestBody == null || !requestBody.hasRestoreData()) {
			return null;
		}
		return httpMachine.post(roller, new ByteArrayEntity(requestBody.toBytes()));
	}

	@Override
	protected void processResponse(HttpResponse response) throws IOException {
		try {
			// The whole entity is read into memory before parsing, so one answer holds every photo
			// of the request at once.
			byte[] body = IOUtil.readAll(response.getEntity().getContent());
			JSONObject json = new JSONObject(new String(body, "UTF-8"));
			// A missing result key reads as -1, so only an explicit 0 passes. On failure the error
			// text is empty when the error key is absent.
			if (json.optInt(ContactProtocol.KEY_RESULT, -1) != 0) {
				throw new IOException("photo restore failed: " + json.optString(ContactProtocol.KEY_ERROR));
			}
			JSONArray photos = json.optJSONArray(ContactProtocol.KEY_PORTRAIT);
			// A missing photo array means no photos rather than a failure, because the null check
			// sits in the loop condition.
			for (int i = 0; photos != null && i < photos.length(); i++) {
				JSONObject photo = photos.getJSONObject(i);
				// A missing sid or image key throws JSONException, which becomes an IOException
				// below. Photos handed to the visitor before that stay handed over.
				byte[] bytes = Base64.decode(photo.getString(ContactProtocol.KEY_PORTRAIT_NAME), Base64.DEFAULT);
				// With no visitor the photos are still decoded but dropped.
				if (visitor != null) {
					visitor.onVisit(photo.getString(ContactProtocol.KEY_SID), bytes);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			// The response is recycled on every path: success, a non-zero result, or a parse
			// error.
			HttpRequestMachine.recycleHttpResponse(response);
		}
	}
}
