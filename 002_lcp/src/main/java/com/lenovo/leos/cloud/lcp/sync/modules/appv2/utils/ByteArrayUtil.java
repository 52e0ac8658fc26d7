package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import java.util.Locale;

/**
 * Byte helpers shared by the checksum and key-digest code (also CrcAdlerUtil).
 */
public final class ByteArrayUtil {

    private static final int BYTE_MASK = 0xff;

    private ByteArrayUtil() {
    }

    /**
     * 字节码转16进制: two uppercase hex digits per byte.
     */
    public static String base16(byte[] bt) {
        // Two characters per byte: {0x0A, 0xFF} gives "0AFF"; an empty array gives "".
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

    /**
     * Four bytes, most significant first.
     */
    public static byte[] int2ByteArray(int each) {
        // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}; -1 gives four 0xFF bytes.
        byte[] result = new byte[4];

        // Most significant byte first, so the hex text reads in the same order as the number.
        result[0] = (byte) (each >>> 24);
        result[1] = (byte) (each >>> 16);
        result[2] = (byte) (each >>> 8);
        // The cast keeps only the low 8 bits.
        result[3] = (byte) (each);
        return result;
    }
}
