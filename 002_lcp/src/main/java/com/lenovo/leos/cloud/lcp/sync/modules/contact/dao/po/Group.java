package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

/**
 * One row of ContactsContract.Groups; sourceid is the server id kept in PrivateContactData.
 */
public class Group {
	/**
	 * The local row id; group sids in PrivateContactData are keyed by such ids.
	 */
	public int cid;
	public String title;
	public int dirty;
	public int deleted;
	public String sourceid;
}
