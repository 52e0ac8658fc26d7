package com.lenovo.leos.cloud.lcp.sync.modules.common;

import java.io.UnsupportedEncodingException;

/** A message to or from a server; toString() gives its text. */
public interface Protocol {
    /**
     * The body bytes; CalllogBackupRequest encodes toString() as UTF-8.
     */
    byte[] toBytes() throws UnsupportedEncodingException;
}
