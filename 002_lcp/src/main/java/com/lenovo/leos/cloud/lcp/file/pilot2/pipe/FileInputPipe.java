/*
 * Serves byte ranges of a local file as fresh streams. Each open opens the file anew, skips to the
 * offset and wraps the stream so that reading ends after length bytes. Every read that returns
 * bytes reports the absolute position in the file against the whole file length, so progress for a
 * later range continues from where that range starts.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A file's bytes; the listener hears how far the reading went (onProgress(bytes, length)). */
public class FileInputPipe implements InputPipe {
    private final File file;
    private final String contentType;
    private ProgressListener listener;

    public FileInputPipe(File file) {
        this(file, "application/octet-stream");
    }

    public FileInputPipe(File file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    public InputStream open(final long offset, final long length) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        // A short skip closes the stream and fails the open rather than serving bytes from the
        // wrong place.
        if (in.skip(offset) != offset) {
            in.close();
            throw new IOException("cannot reach " + offset + " in " + file);
        }
        return new FilterInputStream(in) {
            // Bytes handed out so far by this stream, counted against length.
            private long read;

            @Override
            public int read() throws IOException {
                // Single-byte reads go through the bulk read, so the range limit and the progress
                // report apply to them too.
                byte[] one = new byte[1];
                // Masking with 0xff turns a byte such as -1 into 255, keeping it apart from the
                // end-of-stream -1.
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Once length bytes are out the stream ends, even if the file holds more.
                if (read >= length) {
                    return -1;
                }
                // The request is cut to what is left of the range: with length 10 and 8 bytes
                // read, a 4096-byte read asks for 2. The minimum is never larger than len, so it
                // fits an int.
                int n = super.read(b, off, (int) Math.min(len, length - read));
                if (n > 0) {
                    read += n;
                    if (listener != null) {
                        // Reports the position in the whole file: offset 1000 after 200 bytes read
                        // gives 1200 of the file length.
                        listener.onProgress(offset + read, contentLength(), null);
                    }
                }
                return n;
            }
        };
    }
}
