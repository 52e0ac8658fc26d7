package com.lenovo.leos.cloud.lcp.file.entity;

import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;

/** A file to send: its bytes (as a pipe), its name and what is said about it. */
public interface Entity<M extends MetaInfo> {
    /**
     * May be null, as InputStreamEntity's three-argument constructor shows.
     */
    M getMetaInfo();

    /** The number of bytes; 0 when there is no file, only the meta info. */
    long length();

    String getName();

    InputPipe getInputPipe() throws IOException;
}
