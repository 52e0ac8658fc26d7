/*
 * Declares the group operations the contact sync uses. These are visitor traversal of all or
 * visible groups, builders of ContentProviderOperation objects for batched create, update and
 * delete, direct queries by id, title or client ids, and reading and writing a Sid stored per
 * group id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.List;

public interface GroupDao {

	public interface GroupVisitor{
		/**
		 * Called for each group with its position and the total count; the meaning of the returned
		 * boolean is set by the implementation.
		 */
		boolean onVisit(Group group, int index, int total);
	}

	void traverseAllGroup(GroupVisitor visitor);
	
	void traverseVisiableGroup(GroupVisitor visitor);

	ContentProviderOperation newCreateOpertion(Group group);

	ContentProviderOperation newDeleteOpertion(int groupCId);

	ContentProviderOperation newUpdateOpertion(Group group);

	ContentProviderOperation newUpdateOpertion(Group group, String... updateFields);

	Group queryGroup(int id);
	
	void deleteGroups(int... groupIds);

	ContentProviderOperation newClearDeletedGroups();

	List<Group> queryGroupsByClientIds(String groupClientIds);

	List<Group> queryDeletedGroups();

	Group loadGroup(String id) throws InvalidParameterException;

	ContentProviderOperation newDeleteOpertion(String clientGId);

	String queryGroupSid(int groupCId);

	void deleteGroupsSid(int groupCId);

	void updateGroupsSid(int groupCId, String groupSId);
	
	Uri createGroup(Group group);

	Group queryGroupByTitle(String title);

	void clearGroups();

}
