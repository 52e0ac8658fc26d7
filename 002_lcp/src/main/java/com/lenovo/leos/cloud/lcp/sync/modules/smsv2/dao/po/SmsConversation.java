package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import java.io.Serializable;

/**
 * One conversation: its address, the number of messages, the last body and the local thread.
 */
public class SmsConversation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;
	private String address;
	private String content;
	/**
	 * 0 for conversations of the cloud list; these are matched by address instead.
	 */
	private int threadId;

	public SmsConversation() {
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}
}
