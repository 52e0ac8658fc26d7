package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public final class CrcAdlerUtil {

    private CrcAdlerUtil() {

    }

    private static final int BYTE_MASK = 0xff;

    public static String crc32(byte[] input){
        CRC32 crc = new CRC32();
        crc.update(input);
        // Cast keeps the low 32 bits, which hold the whole checksum; the result is always 8
        // uppercase hex digits, big-endian, e.g. 0x0A0B0C0D gives "0A0B0C0D".
        return base16(int2ByteArray((int) crc.getValue()));
    }

    public static String adler32(byte[] input){
        Adler32 adler = new Adler32();
        adler.update(input);
        // Same 8-digit big-endian hex form as crc32, so the two outputs differ in value only.
        return base16(int2ByteArray((int) adler.getValue()));
    }

    /**
     * 字节码转16进制
     */
    private static String base16(byte[] bt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bt.length; i++) {
            // Masking stops sign extension: byte -1 gives "ff", not "ffffffff".
            String temp = Integer.toHexString(bt[i] & BYTE_MASK);
            //每个byte转换为16进制后不足两位，则前面添加一个0，如FF、A3等，为两位即不改动；如0、1、2、3、4等单个字符则前面添加一个0
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            sb.append(temp.toUpperCase(Locale.ENGLISH));
        }
        return sb.toString();
    }

    private static byte[] int2ByteArray(int each) {
        byte[] result = new byte[4];

        // Most significant byte first, so the hex text reads in the same order as the number.
        result[0] = (byte) (each >>> 24);
        result[1] = (byte) (each >>> 16);
        result[2] = (byte) (each >>> 8);
        result[3] = (byte) (each);

        return result;
    }

    public static synchronized String getAdlerByFile(String srcPath) {
        return getAdlerByFile(new File(srcPath));
    }
    /**
     * Missing, null or unreadable files all give "", never an exception; a found file gives the
     * decimal value, not hex like adler32(byte[]).
     */
    public static synchronized String getAdlerByFile(File srcFile) {
        if (srcFile == null || !srcFile.exists() ) {
            return "";
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            return String.valueOf(computeAdler32(inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Always closes the passed stream, even when reading fails, so callers must not reuse it
     * afterwards.
     */
    public static long computeAdler32(InputStream inputStream) throws IOException {
        try {
            Adler32 adler = new Adler32();
            int bufferSize = 10 * 1024;
            byte[] bf = new byte[bufferSize];
            int len = -1;
            // Only the len bytes actually read are fed in; a short read leaves stale data at the
            // end of bf.
            while ((len = inputStream.read(bf, 0, bufferSize)) != -1) {
                adler.update(bf, 0, len);
            }
            return adler.getValue();
        }finally {
            IOUtil.close(inputStream);
        }
    }

    public static long computeAdler32(byte[] inputBytes) {
        Adler32 adler = new Adler32();
        adler.update(inputBytes);
        return adler.getValue();
    }

}
