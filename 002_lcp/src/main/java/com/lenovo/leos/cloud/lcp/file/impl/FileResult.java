package com.lenovo.leos.cloud.lcp.file.impl;

/** The outcome of a file operation: 0 done, otherwise why not. */
public interface FileResult {
    /**
     * 0 means done. The other codes are chosen by each implementation, such as LCPFileAPIImpl.
     */
    int getResult();
}
