/*
 * Base for the group stage of a contact sync. It builds a group checksum request from local
 * contact groups, posts it to the contact server and parses the reply. While building the request
 * it deletes untitled groups and folds groups that share a title into the first one seen: it moves
 * their membership rows and deletes the duplicate group. Progress goes only to an attached
 * StepProgressListener, as a count out of 100.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class GroupTask extends CloudTask {

	protected GroupDao groupDao;
	protected RawContactDao contactDao;
	

    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;
	
	/**
	 * Flushes happen once a batch grows past this size, so batches hold 51 operations before being
	 * applied.
	 */
	protected static final int DB_COMMIT_SIZE = 50;
	/**
	 * Filled while the request is built, for each group that has a non-empty sid.
	 */
	protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

	public GroupTask(Context context) {
		super(context);
		contactDao = BizFactory.newRawContactDao(mContext);
		groupDao = new GroupDaoImpl(context,getUserName(context));
	}

	/**
	 * 联系人组比对
	 */
	protected ContactChecksumResponse doGroupCompare() throws IOException{
		ContactChecksumResponse response = null;

		notifyProgress(0.1f);

		String requestUrl = "v4/checksum.action?gzip=true";
		LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getContactServer(mContext),requestUrl,lenovoId,"contact.cloud.lps.lenovo.com");

		ContactChecksumRequest requestBody = buildGroupCheckSumRequest();

		notifyProgress(0.2f);
		
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			response = new ContactChecksumResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Deleted groups that have a title are left out without any change. Untitled groups are
	 * removed together with their sid, whatever their deleted flag.
	 */
	private ContactChecksumRequest buildGroupCheckSumRequest() {
		
		final ContactChecksumRequest requestBody = ContactChecksumRequest.newGroupChecksumRequest(LSFUtil.getDeviceId(mContext));
		final Map<String,Integer> existGroupMap = new HashMap<String, Integer>();
		
        groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group group, int cur, int total) {
			    if ((group.deleted == 0) && !TextUtils.isEmpty(group.title)) {
			        // The first group seen with a title becomes the target for later groups with
			        // the same title, and only that first group is added to the request.
			        if (!isExitsAndTransferGroupRelation(existGroupMap,group) ) {
                        existGroupMap.put(group.title, group.cid);
                        final String sid = groupDao.queryGroupSid(group.cid);
                        requestBody.addGroup(group.cid, sid, group.title);
                        if(sid != null && sid.length() > 0) {
                            sid2cidMap.put(sid, group.cid);
                        }
			        } 
			    } else {
			        if (TextUtils.isEmpty(group.title)) {
			            groupDao.deleteGroupsSid(group.cid);
		                groupDao.deleteGroups(group.cid);
			        }
			    }
			    return true;
			}
		});

		return requestBody;
	}
	
	/**
	 * 判断分组名称是否存在，如果存在需要处理 group_ship
	 * 例：有两个同名分组 g11、g12
	 * 在进行分组比对的时候，需要把g12 group_ship 替换为g11
	 * @param groupMap
	 * @param group
	 */
	private boolean isExitsAndTransferGroupRelation(Map<String,Integer> groupMap,Group group) {
	    Integer cidObj = groupMap.get(group.title);
	    int targetCid = (cidObj == null) ? 0 : cidObj.intValue();
		if (targetCid != 0) {
		    transferGroupRelation(group.cid,targetCid);
			return true;
		}
		return false;
	}
	
	/**
	 * Points every membership row whose data1 equals fromCid at toCid, then deletes the fromCid
	 * group. For example, with g11 = 3 and g12 = 8, rows with data1 "8" become "3" and group 8 is
	 * removed. The sid is deleted right away, while the group delete runs in the final batch.
	 */
	private void transferGroupRelation(int fromCid,int toCid) {
	    final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	    final String targetCid = String.valueOf(toCid);
	    contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                data.data1 = targetCid;
                ops.add(contactDao.newCreateFieldDataOperation(data));
                if(ops.size() > DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return true;
            }
        }, "mimetype = ? and data1 = ?", 
        new String[]{"vnd.android.cursor.item/group_membership", String.valueOf(fromCid)}, null);
        ops.add(groupDao.newDeleteOpertion(fromCid));
        groupDao.deleteGroupsSid(fromCid);
        digestDBBatchOperation(ops);
	}

	/**
	 * Clears the list it is given whether or not the batch succeeds. A failed batch is logged and
	 * rethrown as IllegalStateException.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(
			List<ContentProviderOperation> ops) {
		if (ops != null && ops.size() > 0) {
			try {
				ContentProviderResult[] result = mContext
						.getContentResolver().applyBatch(
								"com.android.contacts",
								(ArrayList<ContentProviderOperation>) ops);
				ops.clear();
				return result;
			} catch (Exception e) {
				LogUtil.e(e);
				ops.clear();
				throw new IllegalStateException(e);
			}
		}
		return null;
	}
	
	/**
	 * For example, 0.2 is reported to the listener as 20 of 100; without a listener nothing is
	 * reported.
	 */
	@Override
	protected void notifyProgress(float current) {
		if(stepProgressListener != null) {
			stepProgressListener.onStepProgress((int)(current * 100), 100, null);
		}
	}

	/**
	 * Set by ContactTask's constructor to its shared step listener.
	 */
	private StepProgressListener stepProgressListener;
	public StepProgressListener getStepProgressListener() {
		return stepProgressListener;
	}
	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}
}
