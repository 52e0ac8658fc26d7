package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

/**
 * A contact's membership of a group; value is the group row id.
 */
public class GroupMembership extends Field {
	private static final long serialVersionUID = 1L;

	public GroupMembership() {
		// Set here as well as in newInstance, so a GroupMembership built directly is also GROUP.
		mimetype = "GROUP";
	}
}
