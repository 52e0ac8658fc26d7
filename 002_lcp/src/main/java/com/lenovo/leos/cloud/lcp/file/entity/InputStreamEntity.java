/*
 * Turns a one-shot stream into an entity that can be read many times. The first call to length or
 * getInputPipe reads the whole stream into memory through IOUtil.readAll, which closes it, and
 * later calls reuse those bytes. Each pipe serves byte ranges from that array.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Bytes from a stream, read (and the stream closed) when first needed. */
public class InputStreamEntity<M extends MetaInfo> implements Entity<M> {
    private InputStream in;
    private final String name;
    private final String contentType;
    private final M metaInfo;
    private byte[] data;

    public InputStreamEntity(InputStream in, String name, String contentType) {
        this(in, name, contentType, null);
    }

    public InputStreamEntity(InputStream in, String name, String contentType, M metaInfo) {
        this.in = in;
        this.name = name;
        this.contentType = contentType;
        this.metaInfo = metaInfo;
    }

    /**
     * Synchronized so that two threads cannot both drain the stream; once the bytes are kept, the
     * stream reference is dropped.
     */
    private synchronized byte[] data() throws IOException {
        if (data == null) {
            data = IOUtil.readAll(in);
            in = null;
        }
        return data;
    }

    @Override
    public M getMetaInfo() {
        return metaInfo;
    }

    @Override
    public long length() {
        try {
            return data().length;
        } catch (IOException e) {
            // A read failure is reported as length 0 rather than thrown.
            return 0;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InputPipe getInputPipe() throws IOException {
        final byte[] bytes = data();
        return new InputPipe() {
            @Override
            public long contentLength() {
                return bytes.length;
            }

            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public InputStream open(long offset, long length) {
                // Offset and length are cast to int, since a byte array cannot be larger; offset
                // 10 with length 5 serves bytes 10 to 14.
                return new ByteArrayInputStream(bytes, (int) offset, (int) length);
            }
        };
    }
}
