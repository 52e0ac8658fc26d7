/*
 * Base for tasks that talk to the cloud over HTTP. start() records the calling thread, announces
 * the start, runs the subclass's startTask(), turns any exception into an integer result code and
 * always announces the finish. Subclasses send requests through the
 * postForText/getForText/getForBytes helpers, which share one HttpRequestMachine whose request
 * interceptor is this task, and which add transferred byte counts to two counters. getParams()
 * packs the progress step, the result and both counters into the Bundle sent with each listener
 * callback. cancel() sets a flag and switches off requests for the thread recorded at start.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.NoneEnoughSpaceException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;

public abstract class CloudTask implements Task, HttpRequestMachine.RequestIntercepter {

	protected static final int DEFAULT_PROGRESS_TOTAL = 100;

	protected Context mContext;

	protected TaskID taskId;

	/**
	 * Zero until start() or a subclass sets it; start() overwrites it only when an exception is
	 * caught.
	 */
	protected int result = 0;

	protected ProgressListener progressListener;

	/**
	 * Set by notifyStart() and used by cancel() and notifyFinish(), so cancel() only reaches a
	 * request after start() has run on its thread.
	 */
	protected long currentThreadId;

	protected String currentUser;

	protected int curProgressStep;

	protected ProblemResolver problemResolver;

	private boolean cancelled = false;

	/**
	 * Forwards SmoothProgress ticks to the listener with a fresh getParams() bundle, so the
	 * counters and step are current at each tick.
	 */
	protected SmoothProgress.ProxyListener smoothProgressListener = new SmoothProgress.ProxyListener() {

		@Override
		public void onProgress(int curProgress, int totalProgress) {
			if (progressListener != null) {
				Bundle bundle = getParams();
				progressListener.onProgress(curProgress, totalProgress, bundle);
			}
		}
	};

	/**
	 * Field initializers run in textual order, so this must stay below smoothProgressListener or
	 * the constructor would receive null.
	 */
	protected SmoothProgress smoothProgress = new SmoothProgress(
			smoothProgressListener);;

	public CloudTask(Context context) {
		this(null, context);
	}

	public CloudTask(TaskID taskId, Context context) {
		this.taskId = taskId;
		mContext = context;
		httpMachine = new HttpRequestMachine();
		httpMachine.setRequestIntercepter(this);
	}

	/**
	 * The multipart variant does not add to realFlow or gzipFlow.
	 */
	protected String postForText(URIRoller roller, MultipartEntity entity)
			throws IOException {
		byte[] returnData = httpMachine.postForBytes(roller, entity);
		return new String(returnData, "UTF-8");
	}

	private HttpRequestMachine httpMachine;
	private long realFlow;
	private long gzipFlow;

	/**
	 * realFlow adds the byte counts as sent and received, while gzipFlow adds the uncompressed
	 * counts. For example, a 1000-byte body gzipped to 300 bytes and a 200-byte reply that ungzips
	 * to 800 bytes add 500 to realFlow and 1800 to gzipFlow.
	 */
	protected String postForText(URIRoller uriRoller, byte[] postData,
			boolean isGzip) throws IOException {
		byte[] gzipedData = isGzip ? GzipUtil.gzip(postData) : postData;
		realFlow += gzipedData.length;
		gzipFlow += postData.length;
		byte[] returnData = httpMachine.postForBytes(uriRoller, gzipedData);
		realFlow += returnData.length;
		if (isGzip) {
			// If the reply cannot be ungzipped, the raw bytes are kept and decoded as text, and
			// their length goes into gzipFlow.
			try {
				returnData = GzipUtil.ungzip(returnData);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			}
		}
		gzipFlow += returnData.length;
		return new String(returnData, "UTF-8");
	}

	protected String getForText(URIRoller uriRoller, boolean isGzip)
			throws IOException {
		byte[] returnData = getForBytes(uriRoller, isGzip);
		String result = new String(returnData, "UTF-8");
		return result;
	}

	/**
	 * Unlike postForText, an ungzip failure here is not caught and passes to the caller.
	 */
	protected byte[] getForBytes(URIRoller uriRoller, boolean isGzip)
			throws IOException {
		byte[] returnData;
		returnData = httpMachine.getForBytes(uriRoller);
		realFlow += returnData.length;
		if (isGzip) {
			returnData = GzipUtil.ungzip(returnData);
		}
		gzipFlow += returnData.length;
		return returnData;
	}

	@Override
	public void start() {
		try {
			notifyStart();
			startTask();
		} catch (HttpStatus401Exception e) {
			result = 4;
			LogUtil.e(e);
		} catch (HttpStatus403Exception e) {
			result = 403;
			LogUtil.e(e);
		} catch (UnknownHostException e) {
			result = 6;
			LogUtil.w(e);
		} catch (NoneEnoughSpaceException e) {
			result = 7;
			LogUtil.w(e);
		} catch (IOException e) {
			// An IOException raised after cancel() counts as a cancellation (1), not a failure
			// (3).
			result = isCancelled() ? 1 : 3;
			LogUtil.w(e);
		} catch (UserCancelException e) {
			result = 1;
			LogUtil.w(e);
		} catch (CancellationException e) {
			result = 1;
			LogUtil.w(e);
		} catch (AuthenticationException e) {
			result = 4;
			LogUtil.e(e);
		} catch (ServerRuntimeException e) {
			// A server error code of 6 gets the same result as an HTTP 403, and any other server
			// code gets 500.
			int errorCode = e.getErrorCode();
			if(errorCode == 6) {
				result = 403;
			} else {
				result = 500;
			}
			LogUtil.e(e);
		} catch (Exception e) {
			result = isCancelled() ? 1 : 2;
			LogUtil.e(e);
		} finally {
			LogUtil.i(toString() + ", result:" + result);
			notifyFinish();
		}
	}

	protected abstract void startTask() throws BusinessException, IOException;

	protected abstract void reaperRecord(String task, String source,
			String phone, int number, long size, String reqId, int result);

	protected void setProgressStep(int step) {
		curProgressStep = step;
	}

	protected int getProgressStep() {
		return curProgressStep;
	}

	/**
	 * True once the current step has reached the given one; for example, at step 3 a check for 2
	 * or 3 returns true.
	 */
	protected boolean isProgressStepPassed(int state) {
		if (getProgressStep() >= state) {
			return true;
		} else
			return false;
	}

	@Override
	public Bundle getParams() {
		Bundle bundle = new Bundle();
		bundle.putInt("progressstate", getProgressStep());
		bundle.putInt("result", getResult());
		bundle.putLong("real_flow", realFlow);
		bundle.putLong("gzip_flow", gzipFlow);
		return bundle;
	}

	/**
	 * The float is truncated against a fixed total of 100, so 42.9 is reported as 42.
	 */
	protected void notifyProgress(float current) {
		if (progressListener == null) {
			return;
		}
		Bundle bundle = getParams();
		progressListener.onProgress((int) current, DEFAULT_PROGRESS_TOTAL,
				bundle);
	}

	protected void notifyProgress(float current, Bundle bundle) {
		if (progressListener == null) {
			return;
		}
		progressListener.onProgress((int) current, DEFAULT_PROGRESS_TOTAL,
				bundle);
	}

	protected void notifySubProgress(int subCurrent, int subTotal) {
		Bundle bundle = getSubParams();
		if (progressListener != null) {
			progressListener.onSubProgress(subCurrent, subTotal, bundle);
		}
	}

	protected Bundle getSubParams() {
		Bundle bundle = new Bundle();
		return bundle;
	}

	protected void notifyStart() {
		currentThreadId = Thread.currentThread().getId();

		Bundle bundle = getParams();
		if (progressListener != null) {
			progressListener.onStart(bundle);
		}
	}

	protected void notifyFinish() {
		// Switches requests back on for the thread that cancel() may have switched off.
		HttpRequestMachine.turnOnRequest(currentThreadId);
		Bundle bundle = getParams();
		if (progressListener != null) {
			progressListener.onFinish(bundle);
		}
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * The name is looked up once and cached, so a different context on later calls has no effect.
	 */
	public String getUserName(Context context) {
		if (currentUser == null)
			currentUser = LSFUtil.getUserName(context);
		return currentUser;
	}

	@Override
	public int getResult() {
		return result;
	}

	@Override
	public void setResult(int result) {
		this.result = result;
	}

	@Override
	public void cancel() {
		cancelled = true;
		HttpRequestMachine.turnOffRequest(currentThreadId);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public TaskID getTaskId() {
		return taskId;
	}

	public HttpRequestMachine getHttpMachine() {
		return httpMachine;
	}

	/**
	 * Default interceptor hooks do nothing, and subclasses may override them.
	 */
	@Override
	public boolean beforeRequest(HttpRequestBase mRequestBase,
			Exception retryReasonException) {
		return false;
	}

	@Override
	public void afterRequest(HttpRequestBase mRequestBase,
			HttpResponse httpResponse) {

	}

	@Override
	public void setProblemResolver(ProblemResolver resolver) {
		this.problemResolver = resolver;
	}

	/**
	 * Sets result to 1 before throwing; start() then catches the exception and sets the same code.
	 */
	protected void checkCancelOperation() throws UserCancelException {
		if (isCancelled()) {
			result = 1;
			throw new UserCancelException();
		}
	}
}
