package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

/**
 * One row of ContactsContract.Data; cid is the data row's _id, rawContactId its contact.
 */
public class Data {
	/**
	 * The row's _id, not a contact id; a Field built from this row takes rawContactId as its cid.
	 */
	public int cid;
	public String mimetype;
	public int rawContactId;
	public String data1;
	public String data2;
	public String data3;
	public String data4;
	public String data5;
	public String data6;
	public String data7;
	public String data8;
	public String data9;
	public String data10;
	public String data11;
	public String data12;
	public String data13;
	public String data14;
	/**
	 * Photo bytes of a photo row; toString prints only their length.
	 */
	public byte[] data15;
	public int stared;
	public String accountType;
	public String sortKey;
	/** The contact's server id from PrivateContactData. */
	public String sid;

	@Override
	public String toString() {
		return "Data[_id=" + cid + ", mimetype=" + mimetype + ", raw_contact_id=" + rawContactId + ", data1=" + data1
				+ ", data2=" + data2 + ", data3=" + data3 + ", data15=" + (data15 == null ? 0 : data15.length)
				+ " bytes]";
	}
}
