/*
 * Plain holder for one message with int flags; equality and hash go by id alone, so a set or map
 * keeps one message per id even when other fields differ.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import java.io.Serializable;

/**
 * One SMS: a row of content://sms, or a message of the cloud (then id is the server's sid).
 * Two messages are equal when their ids are.
 */
public class Sms implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Conversations are picked by thread_id locally; cloud conversations have none, so restore
	 * matches them by phone.
	 */
	private int threadId;
	private String address;
	/**
	 * Epoch milliseconds: SmsConverChecksumBuilder turns it into a yyyyMM month and adds it to
	 * that month's timesum.
	 */
	private long date;
	private int read;
	private int status;
	private int type;
	private String subject;
	private String body;
	private String serviceCenter;
	/**
	 * Any nonzero value counts as locked in the checksum, which lists the dates of such messages.
	 */
	private int locked;

	public Sms() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getServiceCenter() {
		return serviceCenter;
	}

	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Sms && ((Sms) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
