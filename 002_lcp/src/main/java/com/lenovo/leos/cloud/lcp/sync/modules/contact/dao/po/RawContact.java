package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

/**
 * One row of RawContacts; sourceid is the server id kept in PrivateContactData, not the
 * provider's SOURCE_ID column.
 */
public class RawContact {
	public int cid;
	public int starred;
	public int deleted;
	public String sourceid;
	public String sync2;
	public String sync3;
	public String sync4;
	public int dirty;
	public String accountType;
	public String accountName;
	/**
	 * Compared with the version stored at the last sync to tell whether the contact changed on the
	 * device.
	 */
	public int version;
	/** The aggregate Contacts._ID, used to open the contact's photo. */
	public int contactId;
	public String phoneNo;
	public String displayName;

	public RawContact() {
	}

	/**
	 * The numeric server id is kept as its decimal text, the form in which PrivateContactData
	 * stores sids.
	 */
	public RawContact(int cid, long sid) {
		this(cid, String.valueOf(sid));
	}

	public RawContact(int cid, String sid) {
		this.cid = cid;
		this.sourceid = sid;
	}
}
