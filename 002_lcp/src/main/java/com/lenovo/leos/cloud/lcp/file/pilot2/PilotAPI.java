/*
 * Gives callers a per-bucket entry point for uploading and downloading objects. Each getInstance
 * call returns a new instance bound to one bucket name. ensureLogin must run first: it resets the
 * authenticator to the default config and obtains a CosOperator for the given realm and token.
 * After that, upload, batchUpload and batchDownload delegate to that operator with the bound
 * bucket, and without a login all three throw AuthenticationException.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class PilotAPI {
    private String bucket;
    private CosOperator operator;
    private Authenticator authenticator = new Authenticator(Config.DEFAULT);
    private PilotAPI(String bucketName) {
        bucket = bucketName;
    }

    public static PilotAPI getInstance(String bucketName) {
        return new PilotAPI(bucketName);
    }

    /**
     * If getOperatorByLpsust throws, operator keeps its previous value, so an earlier login stays
     * in use.
     */
    public synchronized void ensureLogin(String realmId, String lpsust) throws AuthenticationException {
        authenticator.setConfig(Config.DEFAULT); // reset
        operator = authenticator.getOperatorByLpsust(realmId, lpsust);
    }

    /**
     * Creates one object and attaches the callback data, which writeObject reads back when it
     * builds the upload URL. The pipe is then written, and on success the returned object is
     * marked written.
     */
    public CosObject upload(InputPipe inputPipe, Map<String, String> appServerCallBackData)
            throws AuthenticationException, ServerRuntimeException, IOException {
        if (operator == null) {
            throw new AuthenticationException("Not login.");
        }
        CosObject cosObject = operator.createObject(bucket);
        cosObject.setAppServerCallbackData(appServerCallBackData);
        operator.writeObject(cosObject, inputPipe);
        return cosObject;
    }
    
    /**
     * Asks for as many objects as there are pipes, then uploads them all in one request. Objects
     * the server does not confirm are returned without being marked written.
     */
    public List<CosObject> batchUpload(List<InputPipe> pipeList) throws AuthenticationException, ServerRuntimeException, IOException{
        if (operator == null) {
            throw new AuthenticationException("Not login.");
        }
        List<CosObject> cosList = operator.batchCreateObject(bucket, pipeList.size());
        operator.batchWriteObject(bucket, cosList, pipeList);
        return cosList;
    }
    
    public void batchDownload(List<String> keyList, ProgressListener listener, 
            BatchResult.BatchDownloadVisitor visitor) throws IOException, BusinessException{
        if (operator == null) {
            throw new AuthenticationException("Not login.");
        }
        operator.batchDownload(keyList, bucket, listener, visitor);
    }
}
