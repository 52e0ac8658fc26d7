/*
 * Lets a whole pipe travel as a file part of an HttpClient multipart body, with the pipe's full
 * length as the part length. The content type comes from the pipe, or application/octet-stream
 * when the pipe gives none. Each writeTo opens the pipe at offset 0 and copies it out, closing the
 * stream even when the copy fails.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

/** A whole pipe as one part of a multipart body. */
public class InputPipeContentBody extends AbstractContentBody {
    private final InputPipe pipe;
    private final String filename;

    public InputPipeContentBody(InputPipe pipe, String filename) {
        super(ContentType.create(pipe.contentType() == null ? "application/octet-stream" : pipe.contentType()));
        this.pipe = pipe;
        this.filename = filename;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = pipe.open(0, pipe.contentLength());
        try {
            IOUtil.fromTo(in, out, false);
        } finally {
            IOUtil.close(in);
        }
    }

    @Override
    public String getTransferEncoding() {
        // Binary transfer encoding: the bytes go out as they are, with no base64 or
        // quoted-printable step.
        return MIME.ENC_BINARY;
    }

    @Override
    public long getContentLength() {
        return pipe.contentLength();
    }
}
