package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * The adler values of a contact's photo as the server and the device last knew them.
 */
public class ContactPortrait implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This is the key in PrivateContactData's portrait map, so a later portrait with the same cid
	 * replaces this one.
	 */
	public int cid;
	public String serverAdler;
	public String clientAdler;

	public static ContactPortrait build(int cid, String serverAdler, String clientAdler) {
		ContactPortrait p = new ContactPortrait();
		p.cid = cid;
		p.serverAdler = serverAdler;
		p.clientAdler = clientAdler;
		return p;
	}
}
