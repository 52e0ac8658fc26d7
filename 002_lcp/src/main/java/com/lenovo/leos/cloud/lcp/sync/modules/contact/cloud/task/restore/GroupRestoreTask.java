/*
 * Runs the group pass of a restore in three steps over the one checksum answer from
 * doGroupCompare. First, groups the server matched are given its sids. Next, groups deleted on the
 * server that are known here by sid are deleted in one batch and lose their sid. Last, the sids of
 * changed and server-added groups are fetched if there are any and the task is not cancelled: a
 * known sid updates the local title, and an unknown one creates a group and stores its sid.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.GroupBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group pass of a contact restore: groups the server matches by title get its sid, groups
 * deleted on the server are deleted here, and groups new or changed on the server are fetched
 * (v4/categoryrevert.action) and written, each with its sid, so the contacts can join them.
 */
public class GroupRestoreTask extends GroupTask {

	public GroupRestoreTask(Context context) {
		super(context);
	}

	/**
	 * Records nothing for this pass.
	 */
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost,
			String operateType, int changeNum) {

	}

	@Override
	protected void startTask() throws IOException {
		ContactChecksumResponse checksumResponse = doGroupCompare();
		if (checksumResponse == null || checksumResponse.getResult() != 0) {
			// A server result of 2 sets 3. Any other non-zero result, or no answer at all, sets
			// -2. For example, a result of 1 gives -2.
			result = checksumResponse != null && checksumResponse.getResult() == 2 ? 3 : -2;
			return;
		}
		notifyProgress(0.4f);
		checksumResponse.traverseGroupDup(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				groupDao.updateGroupsSid(bundle.getInt("cid"), bundle.getString("sid"));
				// A false return on cancel stops the traversal; sids already stored stay stored.
				return !isCancelled();
			}
		});
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		checksumResponse.traverseGroupSDelete(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				// A sid with no entry in sid2cidMap is skipped, so only groups known locally are
				// deleted.
				Integer cid = sid2cidMap.get(bundle.getString("sid"));
				if (cid != null) {
					opDeleteCount++;
					ops.add(groupDao.newDeleteOpertion(cid));
					// The stored sid is removed at once, while the row itself is deleted only when
					// digestDBBatchOperation runs the batch.
					groupDao.deleteGroupsSid(cid);
				}
				return !isCancelled();
			}
		});
		digestDBBatchOperation(ops);
		final JSONArray sids = new JSONArray();
		ContactProtocol.Visitor collect = new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				sids.put(bundle.getString("sid"));
				return !isCancelled();
			}
		};
		// One collector serves both lists, so changed sids come before added ones in the fetch
		// request.
		checksumResponse.traverseGroupDiff(collect);
		checksumResponse.traverseGroupSAdd(collect);
		if (sids.length() > 0 && !isCancelled()) {
			restoreGroups(sids);
		}
		notifyProgress(1f);
	}

	private void restoreGroups(JSONArray sids) throws IOException {
		GroupBackupResponse response;
		try {
			JSONObject request = new JSONObject();
			request.put(ContactProtocol.KEY_DEVICE_ID, LSFUtil.getDeviceId(mContext));
			request.put(ContactProtocol.KEY_GROUP, sids);
			// The request holds only the device id and the group sids, sent as UTF-8 JSON. A body
			// that fails to parse sets -2 and ends the fetch without touching groups.
			String json = postForText(ContactUtil.getURIRoller(mContext, "v4/categoryrevert.action"),
					request.toString().getBytes("UTF-8"), true);
			response = new GroupBackupResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
			result = -2;
			return;
		}
		if (response.getResult() != 0) {
			result = response.getResult() == 2 ? 3 : -2;
			return;
		}
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		response.traverseGroup(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				Group group = new Group();
				group.title = bundle.getString("n");
				// The sid comes back as a long and is matched as its decimal text against the
				// string keys of sid2cidMap. For example, 1001 is looked up as "1001".
				String sid = String.valueOf(bundle.getLong("sid"));
				Integer cid = sid2cidMap.get(sid);
				if (cid != null) {
					opUpdateCount++;
					group.cid = cid;
					ops.add(groupDao.newUpdateOpertion(group, ContactsContract.Groups.TITLE));
				} else {
					// A new group is inserted at once instead of batched, because its row id,
					// taken from the Uri's last path segment, is needed to store the sid. A null
					// Uri adds neither a count nor a sid.
					Uri uri = groupDao.createGroup(group);
					if (uri != null) {
						opAddCount++;
						groupDao.updateGroupsSid(Integer.parseInt(uri.getLastPathSegment()), sid);
					}
				}
				return !isCancelled();
			}
		});
		// Title updates for the groups already on the device run together here, after the whole
		// traversal.
		digestDBBatchOperation(ops);
	}
}
