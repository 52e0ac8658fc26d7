package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact with its fields, as the server sends it (op is "add", "update" or "delete") or as it
 * is written to the device.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	public int cid;
	public int starred;
	public String sourceid;
	public String op;
	/**
	 * Never null when built here; an empty list means a contact with no fields.
	 */
	public List<Field> fields = new ArrayList<Field>();
}
