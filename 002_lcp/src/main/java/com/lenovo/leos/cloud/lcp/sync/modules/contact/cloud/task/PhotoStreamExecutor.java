package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One photo request to the contact server: a subclass makes the request and reads its answer,
 * handing downloaded photos to the visitor. It may run on a pool thread (prepare, then execute);
 * cancel aborts the request in flight.
 */
public abstract class PhotoStreamExecutor implements HttpRequestMachine.RequestIntercepter {

	public interface PhotoVisitor {
		void onVisit(String sid, byte[] photoBytes);
	}

	protected Context mContext;
	protected HttpRequestMachine httpMachine;
	protected PhotoVisitor visitor;
	/**
	 * finish starts true, so an executor that was never prepared counts as idle.
	 */
	private volatile boolean finish = true;
	private volatile boolean cancelled = false;
	private volatile HttpRequestBase request;

	public PhotoStreamExecutor(Context context) {
		mContext = context;
		httpMachine = new HttpRequestMachine();
		httpMachine.setRequestIntercepter(this);
	}

	protected abstract String getBizUrl();

	/** Sends the request; null when there is nothing to send. */
	protected abstract HttpResponse executeHttpMaker(BizURIRoller roller) throws IOException;

	protected abstract void processResponse(HttpResponse response) throws IOException;

	public void execute() throws BusinessException {
		try {
			// The roller is built on every run, so the contact server address is read afresh each
			// time.
			BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext), getBizUrl(),
					LcpConfigHub.init(mContext).getLenovoId(), "contact.cloud.lps.lenovo.com");
			HttpResponse response = executeHttpMaker(roller);
			// A null response means there was nothing to send; finish is still set below.
			if (response != null) {
				processResponse(response);
			}
		} catch (IOException e) {
			throw new BusinessException(e);
		} finally {
			// finish is set in finally, so a failed or aborted run still reads as done and waiters
			// do not hang.
			finish = true;
		}
	}

	/** Marks the executor busy before it is run on another thread. */
	public void prepare() {
		// Call this before handing the executor to a pool thread. Otherwise isFinish can read true
		// before execute has started.
		finish = false;
	}

	public boolean isFinish() {
		return finish;
	}

	public void cancel() {
		// The flag is set before the abort, so a request that begins after this call sees it in
		// beforeRequest.
		cancelled = true;
		HttpRequestBase r = request;
		if (r != null) {
			r.abort();
		}
	}

	public void setVisitor(PhotoVisitor visitor) {
		this.visitor = visitor;
	}

	@Override
	public boolean beforeRequest(HttpRequestBase httpRequest, Exception retryReasonException) {
		// The request is remembered so cancel can abort it. The cancel flag goes back to the
		// request machine on every attempt, retries included.
		request = httpRequest;
		return cancelled;
	}

	@Override
	public void afterRequest(HttpRequestBase httpRequest, HttpResponse httpResponse) {
		// The request is cleared so a later cancel aborts nothing.
		request = null;
	}
}
