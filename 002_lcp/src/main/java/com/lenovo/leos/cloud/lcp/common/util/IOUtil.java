package com.lenovo.leos.cloud.lcp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public final class IOUtil {
    private IOUtil() {
    }

    /** Closes each one that is not null, ignoring failures. */
    public static void close(Closeable... closeables) {
        // A null array is ignored, just like a null element.
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    // Failures are logged, not thrown, so a close in a finally block never hides
                    // the exception that got there first.
                    LogUtil.w(e);
                }
            }
        }
    }

    /** Closes them on another thread, for streams whose close may block. */
    public static void asynchronousClose(final Closeable... closeables) {
        // The thread is not joined, so the caller never learns when or whether the close finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                close(closeables);
            }
        }, "asynchronousClose").start();
    }

    public static void fromTo(InputStream in, OutputStream out) throws IOException {
        fromTo(in, out, false);
    }

    /**
     * With closeStreams set, both streams are closed even when the copy fails part way.
     */
    public static void fromTo(InputStream in, OutputStream out, boolean closeStreams) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            if (closeStreams) {
                close(in, out);
            }
        }
    }

    /** Exactly length bytes; EOFException if the stream ends first. */
    public static byte[] readBytes(InputStream in, int length, boolean close) throws IOException {
        try {
            // A length of 0 returns an empty array without reading, and a negative length throws
            // NegativeArraySizeException.
            byte[] data = new byte[length];
            int read = 0;
            while (read < length) {
                // A read may return fewer bytes than asked, hence the loop until the count is met.
                int n = in.read(data, read, length - read);
                if (n == -1) {
                    throw new EOFException("expected " + length + " bytes, got " + read);
                }
                read += n;
            }
            return data;
        } finally {
            if (close) {
                close(in);
            }
        }
    }

    /** The rest of the stream, which is then closed. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing true closes the stream, even when reading fails.
        fromTo(in, out, true);
        return out.toByteArray();
    }

    /** The rest of the stream as UTF-8 text; the stream is closed. */
    public static String readText(InputStream in) throws IOException {
        // UnsupportedEncodingException is an IOException, so there is one checked failure to
        // handle.
        return new String(readAll(in), "UTF-8");
    }
}
