/*
 * Turns a range of a pipe into an HttpClient request entity. Every getContent and writeTo opens
 * the pipe again at the same offset and length, which is why the entity declares itself repeatable
 * and a part can be sent a second time.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/** A range of a pipe as a request body; it can be sent again. */
public class InputPipeEntity extends AbstractHttpEntity {
    private final InputPipe pipe;
    private final long offset;
    private final long length;

    public InputPipeEntity(InputPipe pipe, long offset, long length) {
        this.pipe = pipe;
        this.offset = offset;
        this.length = length;
        setContentType(pipe.contentType());
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // The declared length is the range length, not the pipe's; the stream from open yields
        // that many bytes.
        return length;
    }

    @Override
    public InputStream getContent() throws IOException {
        return pipe.open(offset, length);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = getContent();
        try {
            IOUtil.fromTo(in, out, false);
        } finally {
            IOUtil.close(in);
        }
    }

    @Override
    public boolean isStreaming() {
        // False because each send reads from a fresh stream rather than one that a single send
        // uses up.
        return false;
    }
}
