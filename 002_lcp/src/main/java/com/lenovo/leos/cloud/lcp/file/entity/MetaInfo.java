package com.lenovo.leos.cloud.lcp.file.entity;

/** What is said about a file besides its bytes. */
public interface MetaInfo {
    /**
     * What a repeated key or a null value does is left to the implementation.
     */
    void set(String key, Object value);
}
