/*
 * Backs up contact groups in two server rounds. startGroupCompare gets the checksum response and
 * maps a failed result onto the task result. Only if result is still 0 does startGroupBackup build
 * a request: local groups to add, to update and to delete. It posts the request and writes the
 * sids returned by the server into the local groups. Building the request translates server sids
 * to local group cids through the inherited sid2cidMap. It also writes sids for duplicate groups
 * before anything is posted. Progress moves through 0.4, 0.6 and 0.8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupBackupTask extends GroupTask {

	public GroupBackupTask(Context context) {
		super(context);
	}

	/**
	 * Empty override: this task records nothing here.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {

	}

	@Override
	protected void startTask() throws IOException {

		ContactChecksumResponse checksumResponse = startGroupCompare();
		notifyProgress(0.4f);
		
		// startGroupCompare changes result only on failure, so any compare failure skips the
		// backup round.
		if (result == 0) {
			startGroupBackup(checksumResponse);
		}
	}

	private void startGroupBackup(ContactChecksumResponse checksumResponse)
			throws IOException {
		GroupBackupResponse backupResonse =  doGroupBackup(checksumResponse);
		
		notifyProgress(0.8f);
		
		// A null response with result 0 means the request had nothing to send.
		if(backupResonse == null) {
			// there is nothing to backup
			return;
		}

		if (backupResonse.getResult() != 0) {
			// Same mapping as the compare: server result 2 becomes 3 and any other non-zero result
			// becomes -2. No local sid is written in that case.
			if (backupResonse.getResult() == 2) {
				result = 3;
			} else  {
				result = -2;
			}
			
		} else {
			saveResult(backupResonse);
		}
	}
	
	private ContactChecksumResponse startGroupCompare() throws IOException {
		ContactChecksumResponse checksumResponse = doGroupCompare();
		
		if (checksumResponse.getResult() != 0) {
			if (checksumResponse.getResult() == 2) {
				result = 3;
			} else  {
				result = -2;
			}
		}
		
		return checksumResponse;
	}

	private GroupBackupResponse doGroupBackup(
			ContactChecksumResponse checksumBody) throws IOException {
		GroupBackupResponse result = null;

		String requestUrl = "v4/categorybackup.action?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller uriRoller = new BizURIRoller(
				LDSUtil.getContactServer(mContext), requestUrl,
				lenovoId, "contact.cloud.lps.lenovo.com");
		
		GroupBackupRequest requestBody = buildGroupBackupRequest(checksumBody);
		// An empty request returns before any network call. buildGroupBackupRequest has still run,
		// including the local sid writes for duplicate groups.
		if(!requestBody.hasBackupData()) {
			result = null;
			this.result = 0;
			return result;
		}

		notifyProgress(0.6f);
		String json = postForText(uriRoller,
				requestBody.toBytes(), true);

		try {
			result = new GroupBackupResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void saveResult(GroupBackupResponse backupResonse) {
		
		// ops only ever holds the clear-deleted-groups operation. Sid changes are applied directly
		// through groupDao during the traversal.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		backupResonse.traverseGroup(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				String op = bundle.getString("op");

				// delete calls deleteGroupsSid for the cid. add and update both store the server's
				// numeric sid, as a string, on the local cid, and each op bumps its own counter.
				if ("delete".equals(op)) {
					opDeleteCount++;
					groupDao.deleteGroupsSid(bundle.getInt("cid"));
				} else if ("update".equals(op)) {
					opUpdateCount++;
					groupDao.updateGroupsSid(bundle.getInt("cid"), String.valueOf(bundle.getLong("sid")));
				} else if ("add".equals(op)) {
					opAddCount++;
					groupDao.updateGroupsSid(bundle.getInt("cid"), String.valueOf(bundle.getLong("sid")));
				} 
				return !isCancelled();
			}

		});
		
		// Deleted groups are cleared only after every server answer has been applied, in one
		// batch.
		ops.add(groupDao.newClearDeletedGroups());
		digestDBBatchOperation(ops);
		
	}

	private GroupBackupRequest buildGroupBackupRequest(
			final ContactChecksumResponse checksumBody) {
		String deviceId = LSFUtil.getDeviceId(mContext);
		final GroupBackupRequest requestBody = new GroupBackupRequest(deviceId);

		// Order: groups to add, then duplicates, which only write sids locally, then changed
		// groups, then locally deleted groups.
		buildAddGroups(requestBody, checksumBody);
		buildDupGroups(checksumBody);
		buildDiffGroups(requestBody, checksumBody);
		buildDelGroups(requestBody);
		
		return requestBody;
	}

	private void buildAddGroups(final GroupBackupRequest requestBody,
			final ContactChecksumResponse checksumBody) {
		final StringBuilder builder = new StringBuilder();
		// The "-1" seed lets every id be prefixed with a comma. For example, cids 5 and 9 give
		// "-1,5,9".
		builder.append("-1");
		checksumBody.traverseGroupCAdd(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				int groupCid = bundle.getInt("cid");
				builder.append(',').append(groupCid);
				return !isCancelled();
			}
		});

		// Groups the server reports as deleted, but that still map to a local cid, are sent again
		// as additions.
		checksumBody.traverseGroupSDelete(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				
				String groupSid = bundle.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if(cid != null) {
 					builder.append(',').append(sid2cidMap.get(groupSid));
				}
				return !isCancelled();
			}
		});
		
		// check isCancelled again
		if(isCancelled()) {
			// On cancel no addition is placed in the request, and the caller goes on to the
			// remaining steps.
			return;
		}

		List<Group> groupList = groupDao.queryGroupsByClientIds(builder.toString());
		for (Group g : groupList) {
			requestBody.addGroup(g.cid, g.title);
		}
	}

	private void buildDupGroups(final ContactChecksumResponse checksumBody) {
		checksumBody.traverseGroupDup(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				// Duplicates only receive the server's sid locally and add nothing to the request.
				groupDao.updateGroupsSid(bundle.getInt("cid"),
						String.valueOf(bundle.getString("sid")));
				return !isCancelled();
			}
		});
	}

	private void buildDiffGroups(final GroupBackupRequest requestBody,
			final ContactChecksumResponse checksumBody) {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumBody.traverseGroupDiff(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				String groupSid = bundle.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if(cid != null) {
 					builder.append(',').append(sid2cidMap.get(groupSid));
				}
				return !isCancelled();
			}
		});

		List<Group> groupList = groupDao.queryGroupsByClientIds(builder.toString());
		for (Group g : groupList) {
			// A changed group is sent with its cid, its sourceid parsed to a Long (or null), and
			// its title.
			requestBody.updateGroup(g.cid, g.sourceid == null ? null : Long.valueOf(g.sourceid), g.title);
		}
	}

	private void buildDelGroups(GroupBackupRequest requestBody) {
		
		List<Group> deletedGroups = groupDao.queryDeletedGroups();
		for (Group g : deletedGroups) {
			// A deleted group is sent only when a sid is still stored for its cid. Groups never
			// uploaded are skipped.
			String sid = groupDao.queryGroupSid(g.cid);
			if(sid != null) {
				requestBody.delGroup(Long.valueOf(sid), g.title);
			}
		}
		
	}

}
