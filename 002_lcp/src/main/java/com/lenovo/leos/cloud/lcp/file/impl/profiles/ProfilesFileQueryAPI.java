/*
 * Reads stored profiles back from the app config server. It can fetch the default profile for a
 * data key, or the backup list for a key and optional category, optionally paged. Each query
 * clears a per-thread error code, builds a relative URL, fetches the text through
 * HttpRequestMachine and parses the JSON into ProfilesBackupInfo objects. A null return means
 * failure, and getLastError then gives the kind: -1 for unparsable JSON, 1 for a nonzero server
 * result, 2 for a network error. After a successful call getLastError returns null.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ((ProfilesMetaInfo) entity.getMetaInfo()).getCategory() correspond to
 * data_category, corresponding to profile category.
 */
public final class ProfilesFileQueryAPI {

    private static final String TAG = "AppConfFileQueryAPI";

    private HttpRequestMachine machine = new HttpRequestMachine();

    private Context context;

    private LenovoId lenovoId;

    /**
     * Kept per thread, so concurrent callers on the shared instance each see the error of their
     * own last query.
     */
    private ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();

    private static ProfilesFileQueryAPI queryAPIInstance;

    private ProfilesFileQueryAPI(Context context, LenovoId lenovoid) {
        this.context = context;
        this.lenovoId = lenovoid;
    }

    public Integer getLastError() {
        return lastError.get();
    }

    public ProfilesBackupInfo queryDefaultProfile(String appKey) {
        return queryDefaultProfile(appKey, null);
    }

    public ProfilesBackupInfo queryDefaultProfile(String appKey, String category) {
        return getDefaultProfile(appKey, category);
    }

    /**
     * Unlike the list query, this roller is built without the account id and realm. JSON and I/O
     * errors are caught here, a nonzero server result is flagged in parseProfileResponse, and all
     * three return null.
     */
    private ProfilesBackupInfo getDefaultProfile(String appKey, String category) {
        lastError.remove();
        assert !TextUtils.isEmpty(appKey);
        String url = makeQueryDefaultProfileUrl(appKey, category);
        BizURIRoller roller = new BizURIRoller(LDSUtil.getAppConfigServer(context), url);
        try {
            String responseString = machine.getForText(roller);
            return parseProfileResponse(responseString);
        } catch (JSONException jsone) {
            Log.w(TAG, "queryAllBackupList JSONException", jsone);
            lastError.set(-1);
        } catch (IOException ioe) {
            Log.w(TAG, "queryAllBackupList Network error", ioe);
            lastError.set(2);
        }
        return null;
    }

    /**
     * Key k with category c gives v1/defconfig/get.action?data_key=k&data_category=c. A null or
     * empty category leaves out the second parameter.
     */
    private String makeQueryDefaultProfileUrl(String appKey, String category) {
        String url = "v1/defconfig/get.action?data_key=" + appKey;
        if (!TextUtils.isEmpty(category)) {
            url += "&data_category=" + category;
        }
        return url;
    }

    /**
     * The profile fields are read from the top level of the response, next to result.
     */
    private ProfilesBackupInfo parseProfileResponse(String responseString)
            throws JSONException {
        JSONObject response = new JSONObject(responseString);
        int result = response.optInt("result");
        if (result != 0) {
            lastError.set(1);
            return null;
        } else {
            return parseProfileInfoForJson(response);
        }
    }

    /**
     * Creates the single instance on the first call with that call's context and account id. Later
     * contexts are ignored.
     */
    public static synchronized ProfilesFileQueryAPI getInstance(Context context) {
        if (queryAPIInstance == null) {
            LcpConfigHub.init(context);
            LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
            queryAPIInstance = new ProfilesFileQueryAPI(context, lenovoId);
        }
        return queryAPIInstance;
    }

    public ProfilesBackupInfo queryLatestProfile(String appKey) {
        return queryLatestProfile(appKey, null);
    }

    /**
     * Requests one record at offset 0 and returns it, so "latest" depends on the server's list
     * order. Returns null on error or when the list is empty.
     */
    public ProfilesBackupInfo queryLatestProfile(String appKey, String category) {
        List<ProfilesBackupInfo> backupList = queryProfileList(appKey, category, 1l, 0l);
        if (backupList != null && backupList.size() > 0) {
            return backupList.get(0);
        }
        return null;
    }

    public List<ProfilesBackupInfo> queryProfileList(String appKey) {
        return queryProfileList(appKey, null);
    }

    public List<ProfilesBackupInfo> queryProfileList(String appKey, String category) {
        return queryProfileList(appKey, category, null, null);
    }

    /**
     * If either limit or offset is null, no paging parameters are sent.
     */
    public List<ProfilesBackupInfo> queryProfileList(String appKey, String category, Long limit,
            Long offset) {
        assert !TextUtils.isEmpty(appKey);
        lastError.remove();
        String url = makeProfileQueryUrl(appKey, category, limit, offset);
        try {
            BizURIRoller roller = new BizURIRoller(LDSUtil.getAppConfigServer(context), url,
                    lenovoId, "realm.service.example");
            String responseString = machine.getForText(roller);
            return makeProfileListFromResponse(responseString);
        } catch (IOException ioe) {
            Log.w(TAG, "queryProfileList IOException", ioe);
            lastError.set(2);
            return null;
        }
    }

    /**
     * Key k with no category, limit 1 and offset 0 gives
     * v1/querylist?metadata=true&data_key=k&offset=0&limit=1.
     */
    private String makeProfileQueryUrl(String appKey, String category, Long limit, Long offset) {
        String url = "v1/querylist?metadata=true&data_key=" + appKey;
        if (!TextUtils.isEmpty(category)) {
            url += "&data_category=" + category;
        }
        if (offset != null && limit != null) {
            url += "&offset=" + offset;
            url += "&limit=" + limit;
        }
        return url;
    }

    /**
     * Handles JSON errors here, because queryProfileList catches only I/O errors.
     */
    private List<ProfilesBackupInfo> makeProfileListFromResponse(String responseString) {
        try {
            JSONObject responseJson = new JSONObject(responseString);
            int result = responseJson.optInt("result");
            if (result == 0) {
                return buildProfiles(responseJson);
            } else {
                lastError.set(1);
            }
        } catch (JSONException jsone) {
            Log.w(TAG, "queryAllBackupList JSONException", jsone);
            lastError.set(-1);
        }
        return null;
    }

    /**
     * A success response without a data array yields an empty list rather than null, so callers
     * can tell "no profiles" from a failure.
     */
    private List<ProfilesBackupInfo> buildProfiles(JSONObject resp) {
        List<ProfilesBackupInfo> backupList = new ArrayList<ProfilesBackupInfo>();
        JSONArray itemData = resp.optJSONArray("data");
        if (itemData != null) {
            for (int i = 0; i < itemData.length(); i++) {
                JSONObject item = itemData.optJSONObject(i);
                ProfilesBackupInfo bean = parseProfileInfoForJson(item);
                backupList.add(bean);
            }
            return backupList;
        } else {
            return backupList;
        }
    }

    /**
     * Missing fields take org.json defaults: empty strings for text, and 0 for data_id and size.
     */
    private ProfilesBackupInfo parseProfileInfoForJson(JSONObject item) {
        ProfilesBackupInfo bean = new ProfilesBackupInfo();
        bean.setTime(item.optString("time"));
        bean.setDeviceId(item.optString("device_id"));
        bean.setDeviceModel(item.optString("device_model"));
        bean.setDataId(item.optLong("data_id"));
        bean.setDataValue(item.optString("data_value"));
        bean.setAttachment(item.optString("attachment"));
        bean.setSize(item.optLong("size"));
        return bean;
    }
}
