package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.InputStream;

/** Bytes to send, any range of which can be read again (a part may be sent twice). */
public interface InputPipe {
    long contentLength();

    /**
     * May be null; InputPipeContentBody then sends application/octet-stream.
     */
    String contentType();

    /** A stream of length bytes from offset. */
    InputStream open(long offset, long length) throws IOException;
}
