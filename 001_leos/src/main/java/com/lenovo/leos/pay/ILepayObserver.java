/*
 * Callback through which asynchronous payment processing returns its BasePaymentModel result.
 */
package com.lenovo.leos.pay;

public interface ILepayObserver {

	/**
	 * 异步处理返回
	 */
	public void getResult(BasePaymentModel result);
}
