/*
 * Uploads and downloads objects on a cloud object store over HTTP, sending every request through
 * one shared HttpRequestMachine. Callers first create objects, singly or in batch, to get each
 * one's bucket, key and upload location, then write content. A single object is sent as 5 MiB
 * parts cut into 2.5 MiB segments, each PUT to the object's location, while a batch goes in one
 * multipart POST. Batch download posts a JSON key list and splits the streamed reply using a
 * length header and per-file metadata. Before each request an intercepter is installed on the
 * shared machine, and it is cleared afterwards.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus405Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus50XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipeContentBody;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipeEntity;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CosOperator {
    private static final String TAG = "CosOperator";
    /**
     * Size of one numbered part in writeObject. The last part takes whatever remains, so a 12 MiB
     * input becomes parts of 5, 5 and 2 MiB.
     */
    private static final long PART_LENGTH = 5 * 1024 * 1024;    // 5M
    /**
     * Each part is sent as PUT requests of at most this many bytes (2,621,440), which is exactly
     * half of PART_LENGTH, so a full part is always two segments.
     */
    private static final long PART_SEGMENT_LENGTH = 256 * 1024 * 10;   // 2.5M
    /**
     * JSON field names read from each created-object record. All three must be present, or
     * getString throws JSONException.
     */
    private static final String KEY_BUCKET_NAME = "bucket_name";
    private static final String KEY_KEY = "key";
    private static final String KEY_LOCATION = "location";
    private Config config;
    private Connector connector;
    /**
     * Shared by every request this operator makes. Each method installs its own intercepter before
     * a request and clears it after, so requests through one operator have to run one at a time.
     */
    private HttpRequestMachine httpMatchine = new HttpRequestMachine();

    /**
     * Both arguments are checked only by assertions, which run only when assertions are enabled.
     */
    public CosOperator(Config config,
                       Connector connector) {
        assert config != null;
        assert connector != null;
        this.config = config;
        this.connector = connector;
    }

    /**
     * Posts an empty body to the cos base plus /v2/bucket/<bucketName> and turns the JSON reply
     * into a CosObject holding bucket name, key and upload location. A reply that is not a JSON
     * object, or that lacks any of those fields, surfaces as ServerRuntimeException.
     */
    public CosObject createObject(String bucketName) throws AuthenticationException, IOException, ServerRuntimeException {
        try {
            // The session is read once here. The intercepter asks the connector for a fresh one
            // only if the server answers 401.
            String sessionId = connector.getSessionId();

            HttpRequestMachine.RequestIntercepter intercepter = new BaseRequestIntercepter(connector, sessionId);
            URIRoller createURIRoller = makeCreateObjectURIRoller(bucketName);
            httpMatchine.setRequestIntercepter(intercepter);
            String responseBody = httpMatchine.postForText(createURIRoller, (byte[])null);
            httpMatchine.setRequestIntercepter(null);
            return makeCosObject(responseBody);
        } catch (JSONException e) {
            throw new ServerRuntimeException("Server return non-JSON format content", e);
        }
    }
    
    /**
     * Works like createObject, but asks for count objects in one call through the object_count
     * query parameter. It expects a JSON array back, with one record per created object, and keeps
     * the server's order.
     */
    public List<CosObject> batchCreateObject(String bucketName, int count) throws AuthenticationException, IOException, ServerRuntimeException {
        try {
            String sessionId = connector.getSessionId();
            HttpRequestMachine.RequestIntercepter intercepter = new BaseRequestIntercepter(connector, sessionId);
            URIRoller createURIRoller = makeBatchCreateObjectURIRoller(bucketName, count);
            httpMatchine.setRequestIntercepter(intercepter);
            String responseBody = httpMatchine.postForText(createURIRoller, (byte[])null);
            httpMatchine.setRequestIntercepter(null);
            return makeCosList(responseBody);
        } catch (JSONException e) {
            throw new ServerRuntimeException("Server return non-JSON format content", e);
        }
    }
    
    private CosObject makeCosObject(String responseBody) throws JSONException {
        JSONObject responseJson = new JSONObject(responseBody);
        CosObject cosObject = new CosObject();
        cosObject.setBucketName(responseJson.getString(KEY_BUCKET_NAME));
        cosObject.setKey(responseJson.getString(KEY_KEY));
        cosObject.setLocation(responseJson.getString(KEY_LOCATION));
        return cosObject;
    }
    
    /**
     * An empty array yields an empty list. Any element missing a field aborts the whole parse.
     */
    private List<CosObject> makeCosList(String responseBody) throws JSONException{
        JSONArray responseJson = new JSONArray(responseBody);
        List<CosObject> cosList = new ArrayList<CosObject>();
        for (int i = 0; i < responseJson.length(); i++) {
            JSONObject cosJson = responseJson.getJSONObject(i);
            CosObject cosObject = new CosObject();
            cosObject.setBucketName(cosJson.getString(KEY_BUCKET_NAME));
            cosObject.setKey(cosJson.getString(KEY_KEY));
            cosObject.setLocation(cosJson.getString(KEY_LOCATION));
            cosList.add(cosObject);
        }
        return cosList;
    }
    

    /**
     * Streams the pipe's content to the object's location in numbered parts, and marks the object
     * written only after every segment has been accepted. The pipe must report a positive length
     * because every part is sized from it. HTTP 401 becomes AuthenticationException; 403 and 405
     * become ServerRuntimeException with codes 6 and 5; 50x and unparsable JSON become plain
     * ServerRuntimeException.
     */
    public void writeObject(CosObject cosObject, InputPipe inputPipe) throws AuthenticationException, IOException, ServerRuntimeException {
        long totalLength = inputPipe.contentLength();
        if (totalLength <= 0) {
            throw new IllegalArgumentException("Pipeline length() must >0 ");
        }

        try {
            int partNumber = 0;
            // totalLeft counts down by PART_LENGTH. For example, 12,582,912 bytes runs with
            // totalLeft at 12, 7 and 2 MiB, giving parts 1 to 3, and only the third has totalLeft
            // at or below PART_LENGTH.
            for (long totalLeft = totalLength; totalLeft > 0; totalLeft -= PART_LENGTH) {
                partNumber++;
                sendOnePart(cosObject, inputPipe, partNumber, totalLeft);
            }
            cosObject.setWritten(true);
        } catch (HttpStatus401Exception he401) {
            throw new AuthenticationException(he401);
        } catch (HttpStatus403Exception he403) {
            throw new ServerRuntimeException(he403, 6);
        } catch (HttpStatus405Exception he405) {
            throw new ServerRuntimeException(he405, 5);
        } catch (HttpStatus50XException he50x) {
            throw new ServerRuntimeException(he50x);
        } catch (JSONException je) {
            throw new ServerRuntimeException(je);
        }
    }

    /**
     * Sends one part as consecutive segments. Offsets are absolute within the whole content,
     * starting at (partNumber-1)*PART_LENGTH, so part 3 of a 12 MiB upload starts at 10,485,760.
     * Only the final segment of the final part is flagged as the commit.
     */
    private void sendOnePart(CosObject cosObject,
                             InputPipe inputPipe,
                             int partNumber,
                             long totalLeft) throws AuthenticationException, IOException, ServerRuntimeException, JSONException {
        boolean isLastPart = totalLeft <= PART_LENGTH;
        long partLeft = isLastPart ? totalLeft : PART_LENGTH;
        long segmentOffset = (long) (partNumber - 1) * PART_LENGTH;
        while (partLeft > 0) {
            // A full 5 MiB part gives two segments of 2,621,440 bytes at part-relative offsets 0
            // and 2,621,440. A 2 MiB last part is a single segment.
            boolean lastSegementInPart = partLeft <= PART_SEGMENT_LENGTH;
            long segmentLength = lastSegementInPart ? partLeft : PART_SEGMENT_LENGTH;
            sendOneSegement(cosObject, inputPipe, partNumber, segmentOffset, segmentLength, isLastPart && lastSegementInPart);
            partLeft -= segmentLength;
            segmentOffset += segmentLength;
        }
    }

    /**
     * PUTs bytes offset through offset+segmentLength-1 of the pipe to the object's location. The
     * part number, byte range and commit flag travel in headers set by the intercepter, and
     * afterwards the reply is checked to look like a JSON object.
     */
    private void sendOneSegement(CosObject cosObject,
                                 InputPipe inputPipe,
                                 int partNumber,
                                 long offset,
                                 long segmentLength,
                                 boolean isLastSegment) throws AuthenticationException, IOException, JSONException {
        URIRoller writeObjectURIRoller = makePutObjectURIRoller(cosObject);

        // Fetched again for each segment, so every request starts from the connector's current
        // session.
        String sessionId = connector.getSessionId();

        WriteObjectRequestIntercepter intercepter =
                new WriteObjectRequestIntercepter(connector, sessionId, partNumber, offset, segmentLength);
        intercepter.setCommit(isLastSegment);
        intercepter.setContentType(inputPipe.contentType());  // You must set the content-type here!!!

        httpMatchine.setRequestIntercepter(intercepter);
        String response = this.httpMatchine.putForText(writeObjectURIRoller,
                new InputPipeEntity(inputPipe, offset, segmentLength));
        httpMatchine.setRequestIntercepter(null);
        verifyUploadSegemetResponse(response);
    }

    /**
     * Accepts only a reply that, after trimming, starts with '{' and ends with '}'. A null or
     * empty reply, or any other body, raises IOException. The content is not parsed here.
     */
    private void verifyUploadSegemetResponse(String response) throws IOException {
        String res = (response == null ? "" : response.trim());
        if (res.indexOf('{') != 0
                || res.lastIndexOf('}') != res.length() - 1) {
            throw new IOException("Network error, check if wifi is authenticated");
        }
    }

    /**
     * Uploads all pipes in one multipart POST to the iocos base plus
     * /v2/object/ops/batch-upload/<bucket>. cosList and pipeList are paired by index, so they must
     * be the same size and in matching order. Unlike writeObject, a 403 here is reported as
     * AuthenticationException. Only objects the server lists as successful are marked written.
     */
    public void batchWriteObject(String bucket, List<CosObject> cosList, List<InputPipe> pipeList) throws AuthenticationException, IOException, ServerRuntimeException{
        if (cosList.size() != pipeList.size()) {
            throw new IllegalArgumentException("cosList Size must equal to pipeList Size");
        }
        try {
            URIRoller writeObjectURIRoller = makeBatchPutObjectURIRoller(bucket);
            String sessionId = connector.getSessionId();

            BatchWriteObjectRequestIntercepter intercepter =
                        new BatchWriteObjectRequestIntercepter(connector, sessionId);

            httpMatchine.setRequestIntercepter(intercepter);
            MultipartEntity entity = makeBatchMultipartEntity(cosList, pipeList);
            String response = this.httpMatchine.postForText(writeObjectURIRoller, entity);
            httpMatchine.setRequestIntercepter(null);
            updateCosObjectState(response,cosList);
        } catch (HttpStatus401Exception he401) {
            throw new AuthenticationException(he401);
        } catch (HttpStatus403Exception he403){
            throw new AuthenticationException(he403);
        } catch (HttpStatus50XException he50x) {
            throw new ServerRuntimeException(he50x);
        } catch (JSONException jsone) {
            throw new ServerRuntimeException(jsone);
        }
    }
    
    /**
     * Marks as written the objects whose keys the server reports as uploaded.
     */
    private void updateCosObjectState(String response, List<CosObject> cosList) throws IOException, JSONException {
        // Rejects replies that do not look like JSON first, so a garbled reply becomes IOException
        // rather than JSONException.
        verifyUploadSegemetResponse(response);
        JSONObject json = new JSONObject(response);
        // success_keys is read as one string, and each key is matched by substring containment
        // against it rather than by parsing it as a list.
        String successKeys = json.getString("success_keys");
        for (CosObject cosObject : cosList) {
            if(successKeys.contains(cosObject.getKey())){
                cosObject.setWritten(true);
            }
        }
    }
    
    /**
     * Requests the given keys in one POST to the iocos base plus
     * /v2/object/ops/batch-download/<bucketName>. Each returned file goes to the visitor, and
     * progress goes to the listener.
     */
    public void batchDownload(List<String> keyList,
            String bucketName,
            ProgressListener listener,
            BatchResult.BatchDownloadVisitor visitor) throws IOException, BusinessException{
     try {
         URIRoller getObjectURIRoller = makeBatchGetObjectURIRoller(bucketName);
         String sessionId = connector.getSessionId();
         BaseRequestIntercepter intercepter = new BaseRequestIntercepter(connector, sessionId);
         
         httpMatchine.setRequestIntercepter(intercepter);
         // post returns the raw response, so readResponse can stream the multi-file body instead
         // of reading it as text.
         HttpResponse response = this.httpMatchine.post(getObjectURIRoller, 
                 new StringEntity(generateKeyList(keyList)));
         httpMatchine.setRequestIntercepter(null);
         readResponse(response, listener, visitor);
     }catch (HttpStatus401Exception he401) {
         throw new AuthenticationException(he401);
     } catch (HttpStatus403Exception he403){
         throw new AuthenticationException(he403);
     } catch (HttpStatus50XException he50x) {
         throw new ServerRuntimeException(he50x);
     }
     
    }
    
    /**
     * Builds the request body; for example, keys a and b give {"keys":["a","b"]}.
     */
    private String generateKeyList(List<String> keyList){
        JSONObject json = new JSONObject(); 
        try {
            json.put("keys", new JSONArray(keyList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    
    /**
     * The body starts with a JSON array of per-file metadata, whose byte length comes from the
     * X-Lenovows-OSS-Meta-Length header. Each file's bytes follow back to back, in the order of
     * that array. If the header is absent or not all digits, nothing is read and neither visitor
     * nor listener is called. IO and JSON errors become ServerRuntimeException, and the stream is
     * closed in every case.
     */
    private void readResponse(HttpResponse response,
            ProgressListener listener,
            BatchResult.BatchDownloadVisitor visitor) throws BusinessException{
        InputStream is = null;
        try {
            is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            Header[] headers = response.getHeaders("X-Lenovows-OSS-Meta-Length");
            if (headers != null && headers.length > 0) {
                String header = headers[0].getValue();
                if (TextUtils.isDigitsOnly(header)) {
                    byte[] responseByte = IOUtil.readBytes(is, Integer.parseInt(header), false);
                    String responseString = new String(responseByte, "UTF-8");
                    JSONArray jmetas = new JSONArray(responseString);
                    // Files must be taken in order because each read advances the same stream.
                    // Progress is reported after each file with a zero-based index, so for 3 files
                    // the listener sees 0/3, 1/3 and 2/3.
                    for (int i = 0, photoSize = jmetas.length(); i < photoSize; i++) {
                        JSONObject meta = jmetas.optJSONObject(i);
                        processSingleFile(meta, is, visitor);
                        listener.onProgress(i, photoSize, null);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerRuntimeException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServerRuntimeException(e);
        } finally {
            IOUtil.close(is);
        }
    }
    
    /**
     * Asks IOUtil for length bytes of the shared stream for this one file. A meta with no key or
     * no length falls back to an empty key or to 0 through optString and optInt.
     */
    private void processSingleFile(JSONObject meta, InputStream is, BatchResult.BatchDownloadVisitor visitor) throws FileNotFoundException, IOException, BusinessException {
        String objectKey = meta.optString("key");
        int length = meta.optInt("length");
        byte[] singleBytes = IOUtil.readBytes(is, length, false);
        visitor.onVisit(objectKey, singleBytes);
    }
    
    public void readObject(CosObject cosObject, OutputPipe outputPipe) {
 
    }

    /**
     * Appends the path to the configured cos base roller; for example, bucket photos gives
     * <base>/v2/bucket/photos.
     */
    private URIRoller makeCreateObjectURIRoller(String bucketName) {
        String subffix = "/v2/bucket/" + bucketName;
        return new CombineURIRoller(config.getCosURIRoller(), subffix);
    }
    
    private URIRoller makeBatchCreateObjectURIRoller(String bucketName, int count) {
        String subffix = "/v2/bucket/ops/batch-create/" + bucketName + "?object_count=" + count;
        return new CombineURIRoller(config.getCosURIRoller(), subffix);
    }

    /**
     * Uses the location returned at creation as the whole base. Only the callback data is added,
     * as a query string, and only when it is non-empty.
     */
    private URIRoller makePutObjectURIRoller(CosObject cosObject) {
        String subffix = "";

        String queryString = cosObject.getAppServerCallbackData();
        if (!TextUtils.isEmpty(queryString)) {
            subffix += "?" + queryString;
        }

        return new CombineURIRoller(new URIRoller.DefaultURIRoller(cosObject.getLocation()), subffix);
    }
    
    /**
     * Batch upload and batch download go to the iocos base, not the cos base used for creating
     * objects.
     */
    private URIRoller makeBatchPutObjectURIRoller(String bucketName){
        String subffix = "/v2/object/ops/batch-upload/" + bucketName;
        return new CombineURIRoller(config.getIocosURIRoller(), subffix);
    }
    
    private URIRoller makeBatchGetObjectURIRoller(String bucketName){
        String subffix = "/v2/object/ops/batch-download/" + bucketName;
        return new CombineURIRoller(config.getIocosURIRoller(), subffix);
    }
    
    /**
     * Adds one part per object, named by its key, and pairs objects and pipes by list index.
     */
    private MultipartEntity makeBatchMultipartEntity(List<CosObject> cosList, List<InputPipe> pipeList){
        MultipartEntity entity = new MultipartEntity();
        for (int i = 0; i < cosList.size(); i++) {
            CosObject cosObject = cosList.get(i);
            InputPipe inputPipe = pipeList.get(i);
            InputPipeContentBody contentBody = new InputPipeContentBody(inputPipe, cosObject.getKey());
            entity.addPart(cosObject.getKey(), contentBody);
        }
        return entity;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * An equal config is ignored. Otherwise a clone is stored so that later changes to the
     * caller's instance do not reach this operator, and the instance itself is kept if cloning is
     * refused. A new config affects only URI rollers built after this call.
     */
    public void setConfig(Config config) {
        assert config != null;
        if (config.equals(this.config)) {
            return;
        }
        try {
            this.config = config.clone();
        } catch (CloneNotSupportedException e) {
            Log.d(TAG, "Config CloneNotSupportedException, set itself", e);
            this.config = config;
        }
    }

    /**
     * Adds the session header and decides on retries: returning false lets the request proceed,
     * and returning true stops it.
     */
    private static class BaseRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
        protected Connector connector;
        protected String sessionId;

        public BaseRequestIntercepter(Connector connector, String sessionId) {
            this.connector = connector;
            this.sessionId = sessionId;
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
            try {
                // With no prior failure, or with a failure that is not an HTTP status error such
                // as a plain IOException, the status stays 200 and the cached session is sent.
                int statusCode = HttpURLConnection.HTTP_OK;
                if (retryReasonException instanceof HttpStatusXXXException) {
                    statusCode = ((HttpStatusXXXException) retryReasonException).getStatusCode();
                }

                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Refresh the session and retry
                    request.setHeader("X-Lenovows-Authorization", connector.getSessionId(true));
                    return false;  // retry
                }

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    request.setHeader("X-Lenovows-Authorization", sessionId);
                    return false; // continue
                }

                return true; // any other status: break
            } catch (AuthenticationException e) {
                Log.d(TAG, "BaseRequestIntercepter AuthenticationException ", e);
                return true; // break;
            }
        }

        @Override
        public void afterRequest(HttpRequestBase request, HttpResponse httpResponse) {
        }
    }

    /**
     * Adds per-segment upload headers on top of the session header, but only when the base class
     * lets the request proceed.
     */
    private static class WriteObjectRequestIntercepter extends BaseRequestIntercepter {
        private long rangeStart;
        private long rangeEnd;
        private long partNumber;
        private String contentType;
        private boolean commit = false;

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setCommit(boolean commit) {
            this.commit = commit;
        }

        public WriteObjectRequestIntercepter(Connector connector,
                                             String sessionId,
                                             long partNumber,
                                             long offset,
                                             long length) {
            super(connector, sessionId);
            this.partNumber = partNumber;
            rangeStart = offset;
            // The range end is inclusive: offset 2,621,440 with length 2,621,440 gives
            // X-Lenovows-Range 2621440-5242879.
            rangeEnd = offset + length - 1;
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
            boolean breakRetry = super.beforeRequest(request, retryReasonException);
            if (breakRetry) return true;

            if (!TextUtils.isEmpty(contentType)) {
                request.setHeader("Content-Type", contentType);
            }
            request.setHeader("X-Lenovows-Range", rangeStart + "-" + rangeEnd);
            request.setHeader("X-Lenovows-Part-Number", String.valueOf(partNumber));
            request.setHeader("X-Lenovows-Commit", String.valueOf(commit));
            Log.d("header", request.getFirstHeader("X-Lenovows-Range") + ";" + request.getFirstHeader("X-Lenovows-Part-Number") + ";" + request.getFirstHeader("X-Lenovows-Commit"));
            // Only the commit request enables the server callback. Every other segment omits the
            // header.
            if (commit) {
                request.setHeader("X-Lenovows-OSS-Callback-Enabled", "true");
            }

            return false; // continue
        }
    }
    
    /**
     * Used for batch uploads, where the server callback is explicitly switched off on every
     * attempt.
     */
    private static class BatchWriteObjectRequestIntercepter extends BaseRequestIntercepter {
        
        public BatchWriteObjectRequestIntercepter(Connector connector, String sessionId) {
            super(connector, sessionId);
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
            boolean breakRetry = super.beforeRequest(request, retryReasonException);
            if (breakRetry) return true;

            request.setHeader("X-Lenovows-OSS-Callback-Enabled", "false");

            return false; // continue
        }
    }
}
