/*
 * Stateless helpers for the MMS cloud module. Every network call gets its target from
 * getMMsUriRoller, which points at the MMS server and carries the current account's id. A fresh
 * HttpRequestMachine then fetches the response as text, and org.json parses it. getMmsRequestList
 * turns the server's phone list into RequestMmsEntity objects, doQueryMmsCloudCount reads the
 * stored count, and cacheAddressToPhoneName passes the list's addresses to ContactNameFactory.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MmsUtil {
    private MmsUtil() {
    }

    /**
     * urlPrefix is the path relative to the MMS server, such as "count" or "phonelist?gzip=false";
     * the account id is read from LcpConfigHub on each call.
     */
    public static URIRoller getMMsUriRoller(Context context, String urlPrefix) {
        String requestUrl = urlPrefix;
        LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(context),
                requestUrl, lenovoId, "contact.cloud.example");
        return roller;
    }

    public static List<RequestMmsEntity> getMmsRequestList(Context context) {
        String requestUrl = "phonelist?gzip=false";
        URIRoller roller = getMMsUriRoller(context, requestUrl);
        HttpRequestMachine httpMachine = new HttpRequestMachine();
        List<RequestMmsEntity> results = null;
        try {
            // The list is created before the request, so the method never returns null. On any
            // failure it returns the entries added before the exception, which is an empty list if
            // the request or the outer parse fails.
            results = new ArrayList<RequestMmsEntity>();
            String responseStr = httpMachine.getForText(roller);
            JSONObject respJson = new JSONObject(responseStr);
            // The response must be an object with a "data" array; each element is one phone-list
            // entry, parsed and added in array order.
            JSONArray jsonArray = respJson.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                RequestMmsEntity result = new RequestMmsEntity();
                result.parseFromPhoneList(jsonArray.getJSONObject(i));
                results.add(result);
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    public static int doQueryMmsCloudCount(Context context) {

        HttpRequestMachine httpMachine = new HttpRequestMachine();
        try {
            String responseStr = httpMachine.getForText(getMMsUriRoller(context, "count"));

            JSONObject json = new JSONObject(responseStr);
            int result = json.getInt("result");
            // Only result 0 means success, and then count arrives as a string:
            // {"result":0,"count":"12"} gives 12. Any other result, a non-numeric count, or a
            // network or JSON error all give -1, so callers must treat a negative value as
            // unknown.
            if (result == 0) {
                return Integer.parseInt(json.getString("count"));
            } else {
                LogUtil.e("MmsUtil 返回结果错误：result:" + result);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return -1;
    }

    public static void cacheAddressToPhoneName(Context context,
                                               List<RequestMmsEntity> mmsEntitis) {
        // The set collapses repeated addresses, so three messages from one number pass that number
        // to ContactNameFactory once.
        Set<String> addressSet = new HashSet<String>();
        for (RequestMmsEntity requestMmsEntity : mmsEntitis) {
            String phoneNum = requestMmsEntity.getAddress();
            addressSet.add(phoneNum);
        }
        ContactNameFactory.getInstance(context).setContactByPhoneNumSet(
                addressSet);
    }

    public static Writer outputStreamToWriter(OutputStream outputStream) {
        Writer writer = null;
        try {
            // Falls back to the platform default charset only if the UTF-8 name is rejected; the
            // writer wraps the caller's stream, so closing the writer closes that stream too.
            writer = new OutputStreamWriter(outputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            writer = new OutputStreamWriter(outputStream, Charset.defaultCharset());
        }
        return writer;
    }

    public static Reader inputStreamToReader(InputStream inputStream) {
        Reader reader;
        try {
            // Uses the same UTF-8-first rule as outputStreamToWriter, so text written by one and
            // read by the other agree on encoding.
            reader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            reader = new InputStreamReader(inputStream, Charset.defaultCharset());
        }
        return reader;

    }
}
