package com.lenovo.leos.pay;

import java.io.Serializable;

/**
 * What every payment call hands to {@link ILepayObserver}: the status ("F" is a failure), the error
 * code (PAY_xxxx / SCU-xxxx) and, for calls without a model of their own, the raw result string.
 */
public class BasePaymentModel implements Serializable {
	/**
	 * Kept at 1 so models serialized by one build still read in another; change it only when the
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private String status;
	private String error_code;
	private String baseResult;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getError_code() {
		return error_code;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public String getBaseResult() {
		return baseResult;
	}

	public void setBaseResult(String baseResult) {
		this.baseResult = baseResult;
	}
}
