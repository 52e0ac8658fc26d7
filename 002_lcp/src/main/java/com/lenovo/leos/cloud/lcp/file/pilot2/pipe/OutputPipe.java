package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.OutputStream;

/** Where downloaded bytes go. */
public interface OutputPipe {
    OutputStream open() throws IOException;
}
