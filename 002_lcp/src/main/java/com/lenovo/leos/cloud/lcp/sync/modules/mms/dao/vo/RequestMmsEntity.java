package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One MMS: its pdu fields, the remote address and, while it is restored, the zip of its parts
 * (tmpFilepath). Dates are in seconds, type is the msg_box. JSON keys: address, date, type, read,
 * subject, locked, ct_t, m_cls, m_type, file (the zip of the parts in an SD-card package).
 */
public class RequestMmsEntity {

	public String address;
	public long date;
	public int type;
	public int locked;
	public String tmpFilepath;

	private int read;
	private String subject;
	private String serviceCenter;
	private String related;
	private String abst;
	private String messageClass;
	private int messageType;
	private int pduId;

	public RequestMmsEntity() {
	}

	/**
	 * Reads the metadata of one message (the revert reply, an SD-card package entry).
	 */
	public void parse(JSONObject json) throws JSONException {
		// address, date and type are required; a missing one throws JSONException. type must be
		// set before the m_type default below.
		parseFromPhoneList(json);
		read = json.optInt("read", 1);
		// An absent subject gives "" rather than null.
		subject = json.optString("subject");
		related = json.optString("ct_t", "application/vnd.wap.multipart.related");
		messageClass = json.optString("m_cls", "personal");
		// The default depends on type, which is read above: type 2 gives 128, and any other type
		// gives 132.
		messageType = json.optInt("m_type", type == 2 ? 128 : 132);
		// Null, not "", when the entry names no file.
		tmpFilepath = json.optString("file", null);
	}

	/**
	 * Reads an entry of the cloud list: address, date, type and locked.
	 */
	public void parseFromPhoneList(JSONObject json) throws JSONException {
		address = json.getString("address");
		date = json.getLong("date");
		type = json.getInt("type");
		// Defaults to 0 when absent.
		locked = json.optInt("locked");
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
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

	public String getRelated() {
		return related;
	}

	public void setRelated(String related) {
		this.related = related;
	}

	public void setAbst(String abst) {
		this.abst = abst;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getTmpFilepath() {
		return tmpFilepath;
	}

	public void setTmpFilepath(String tmpFilepath) {
		this.tmpFilepath = tmpFilepath;
	}

	public void setPduId(int pduId) {
		this.pduId = pduId;
	}
}
