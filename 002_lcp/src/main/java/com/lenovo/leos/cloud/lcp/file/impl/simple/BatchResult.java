package com.lenovo.leos.cloud.lcp.file.impl.simple;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.file.impl.FileResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The outcome of a batch: a result code and, per file stored, where it went. */
public class BatchResult implements FileResult {

    /** Gets each downloaded object's bytes. */
    public interface BatchDownloadVisitor {
        /**
         * Exceptions are checked, so the visitor may fail on content it cannot handle.
         */
        void onVisit(String key, byte[] content) throws BusinessException, IOException;
    }

    /** One stored file: its name on the device, its key in the storage and its length. */
    public static class ResultObject {
        private final String name;
        private final String path;
        private final long length;

        /**
         * The path is the object's key in the storage.
         */
        public ResultObject(String name, String path, long length) {
            this.name = name;
            this.path = path;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public long getLength() {
            return length;
        }
    }

    private final int result;
    private final List<ResultObject> resultList;

    /**
     * The list names only the objects that were written, so a result of 0 can come with fewer
     * entries than files sent.
     */
    public BatchResult(int result, List<ResultObject> resultList) {
        this.result = result;
        // A null list becomes an empty one, so getResultList never returns null.
        this.resultList = resultList == null ? new ArrayList<ResultObject>() : resultList;
    }

    @Override
    public int getResult() {
        return result;
    }

    public List<ResultObject> getResultList() {
        // Returns the list itself, not a copy.
        return resultList;
    }
}
