/*
 * Downloads one MMS message for restore. revert posts the JSON body as UTF-8, and wapperResult
 * then splits the response stream. The first metadata-length bytes are the message's JSON
 * metadata, and the rest is written to the zip file that MmsFileUtil assigns to the parsed entity.
 * flow accumulates the bytes read so callers can query traffic through getFlow.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMmsDownloader {
    private Context context;
    private JSONObject body;
    /**
     * Byte count taken from the response; it is reset only at construction.
     */
    private long flow;
    protected HttpRequestMachine httpMachine;

    public SingleMmsDownloader(Context context, JSONObject body,
            HttpRequestMachine httpMachine) {
        this.flow = 0;
        this.context = context;
        this.body = body;
        this.httpMachine = httpMachine;
    }

    public long getFlow() {
        return this.flow;
    }

    public RequestMmsEntity revert() throws IOException {
        String mmsResource = "revert?gzip=false";
        LenovoId user = LcpConfigHub.init(context).getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(context), mmsResource, user,
                "sync-service.example");
        HttpResponse response = httpMachine.post(roller, body.toString(),
                "UTF-8");
        return wapperResult(response, RequestMmsEntity.class);
    }

    /**
     * Any IO, reflection or JSON failure, including the IOExceptions from parseMetadataLength, is
     * printed and swallowed. The returned entity is therefore null if instantiation failed, and
     * otherwise may lack its temp file path.
     */
    private RequestMmsEntity wapperResult(HttpResponse response,
            Class<? extends RequestMmsEntity> clz) {
        RequestMmsEntity result = null;
        FileOutputStream os = null;
        try {
            result = clz.newInstance();
            Header brotlen[] = response.getHeaders("metadata-length");
            HttpEntity entity = response.getEntity();
            Integer jsonSize = parseMetadataLength(brotlen, entity);
            InputStream input = AndroidHttpClient
                    .getUngzippedContent(entity);
            // Reads until all jsonSize bytes are in, however the network splits them.
            byte byteJson[] = IOUtil.readBytes(input, jsonSize, false);
            String jsonStr = new String(byteJson, "UTF8");
            flow += byteJson.length;
            JSONObject respJson = new JSONObject(jsonStr);
            result.parse(respJson);
            File zipFile = MmsFileUtil.getZipFile(result);
            // Everything after the metadata is copied into the zip file in 1 KB chunks until read
            // returns 0 or -1.
            os = new FileOutputStream(zipFile);
            byte[] buffer = new byte[1024];

            int size = input.read(buffer, 0, 1024);
            while (size > 0) {
                os.write(buffer, 0, size);
                size = input.read(buffer, 0, 1024);
                flow += size;
            }
            os.flush();
            // The temp path is set only after the whole zip is written, and save extracts from
            // that path.
            result.setTmpFilepath(zipFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(os);
        }
        return result;
    }

    /**
     * Validates the first metadata-length header: it must exist, parse as an int and be
     * non-negative. When the entity has no content encoding and reports a length, the metadata may
     * not exceed that length; for example, 300 against a 200-byte body is rejected. With an
     * encoding the reported length counts encoded bytes, so that comparison is skipped.
     */
    private static Integer parseMetadataLength(Header[] headers, HttpEntity entity)
            throws IOException {
        if (headers == null || headers.length == 0 || headers[0].getValue() == null) {
            throw new IOException("metadata-length header missing");
        }
        int length;
        try {
            length = Integer.parseInt(headers[0].getValue());
        } catch (NumberFormatException e) {
            throw new IOException("invalid metadata-length: " + headers[0].getValue());
        }
        if (length < 0) {
            throw new IOException("invalid metadata-length: " + length);
        }
        if (entity != null && entity.getContentEncoding() == null) {
            long contentLength = entity.getContentLength();
            if (contentLength >= 0 && length > contentLength) {
                throw new IOException("metadata-length exceeds content length: " + length);
            }
        }
        return Integer.valueOf(length);
    }

}
