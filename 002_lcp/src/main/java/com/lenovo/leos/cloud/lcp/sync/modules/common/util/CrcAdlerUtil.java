/*
 * Computes Adler-32 and CRC-32 checksums. crc32 and adler32 render the 32-bit value through
 * ByteArrayUtil, while getAdlerByFile opens the file, lets computeAdler32 stream it in 10 KB
 * chunks and returns the long in decimal.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public final class CrcAdlerUtil {

    private CrcAdlerUtil() {

    }

    public static String crc32(byte[] input){
        CRC32 crc = new CRC32();
        crc.update(input);
        // getValue holds 0 to 2^32-1 in a long; the int cast keeps those same 32 bits.
        return ByteArrayUtil.base16(ByteArrayUtil.int2ByteArray((int) crc.getValue()));
    }

    public static String adler32(byte[] input){
        Adler32 adler = new Adler32();
        adler.update(input);
        return ByteArrayUtil.base16(ByteArrayUtil.int2ByteArray((int) adler.getValue()));
    }

    public static synchronized String getAdlerByFile(String srcPath) {
        return getAdlerByFile(new File(srcPath));
    }
    public static synchronized String getAdlerByFile(File srcFile) {
        // A missing file and a read failure both give "", so callers cannot tell them apart.
        if (srcFile == null || !srcFile.exists() ) {
            return "";
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            // An empty file yields "1", the Adler-32 start value.
            return String.valueOf(computeAdler32(inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static long computeAdler32(InputStream inputStream) throws IOException {
        try {
            Adler32 adler = new Adler32();
            int bufferSize = 10 * 1024;
            byte[] bf = new byte[bufferSize];
            int len = -1;
            // Only the len bytes actually read are fed in, since the last read may fill just part
            // of the buffer.
            while ((len = inputStream.read(bf, 0, bufferSize)) != -1) {
                adler.update(bf, 0, len);
            }
            return adler.getValue();
        }finally {
            // The stream is closed here even on error, so callers must not reuse it.
            IOUtil.close(inputStream);
        }
    }

    public static long computeAdler32(byte[] inputBytes) {
        Adler32 adler = new Adler32();
        adler.update(inputBytes);
        return adler.getValue();
    }

}
