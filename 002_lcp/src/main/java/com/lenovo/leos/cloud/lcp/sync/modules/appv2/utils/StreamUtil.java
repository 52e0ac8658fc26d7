/*
 * Reads a whole input stream into a String, decoding as UTF-8 only after every byte is buffered,
 * so a multi-byte character split across two 4096-byte reads still decodes whole.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
