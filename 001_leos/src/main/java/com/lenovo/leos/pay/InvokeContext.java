/*
 * Mutable holder for what a payment call carries: a Context, two observer types, a parameter
 * string and two identifiers, each set and read through plain accessors.
 */
package com.lenovo.leos.pay;

import android.content.Context;

import java.io.Serializable;

public class InvokeContext implements Serializable{
	/**
	 * Fixed serialization version. The Context and observer fields are not transient, so Java
	 * serialization works only if they are null or themselves serializable.
	 */
	private static final long serialVersionUID = -646105643403786687L;

	private Context context;

	private ILepayObserver observer;
	
	private IPayObserver iPayObserver;

	public IPayObserver getiPayObserver() {
		return iPayObserver;
	}

	public void setiPayObserver(IPayObserver iPayObserver) {
		this.iPayObserver = iPayObserver;
	}
	

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private String paramString;

	public String getParamString() {
		return paramString;
	}

	public void setParamString(String paramString) {
		this.paramString = paramString;
	}

	public ILepayObserver getObserver() {
		return observer;
	}

	public void setObserver(ILepayObserver observer) {
		this.observer = observer;
	}
	private String appid;
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	private String evtid;
	public String getEvtid() {
		return evtid;
	}
	public void setEvtid(String evtid) {
		this.evtid = evtid;
	}
	
}
