/*
 * Identifies a file's type from its leading bytes. getType reads up to the first 28 bytes through
 * getFileHeaderText, which turns them into a lowercase hex string with bytesToHexString. getType
 * then uppercases that string and returns the first FileType, in declaration order, whose value is
 * a prefix of it, or null when none matches. FileType also turns a constant's name into a
 * MIME-style string through getName.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class FileTypeJudge {

    private FileTypeJudge() {
    }

    private static final String TAG = "FileTypeJudge";
    /**
     * 28 bytes give 56 hex characters, longer than every FileType value.
     */
    private static final int FILE_TYPE_HEADER_SIZE = 28;

    /**
     * Change the byte array into a hexadecimal string.
     * @param src byte[]
     * @return string
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking drops sign extension, so byte -1 becomes 255 and prints as ff rather than
            // ffffffff. Values below 16 get a leading 0, e.g. 10 gives 0a.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads the header of the file as a hexadecimal string.
     * @param filePath string
     * @return the header bytes in hexadecimal
     * @throws IOException
     *             throws an exception when IO has an error.
     */
    private static String getFileHeaderText(String filePath) throws IOException {
        byte[] b = new byte[FILE_TYPE_HEADER_SIZE];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            // A single read may return fewer bytes; unread positions keep their initial value and
            // still appear in the hex string.
            int size = inputStream.read(b);
            if (size < FILE_TYPE_HEADER_SIZE) {
                Log.w(TAG, "WARNING: the header size is too small!");
            }
        } finally {
            IOUtil.close(inputStream);
        }
        return bytesToHexString(b);
    }

    /**
     * Judges and returns the type info of the file.
     * 
     * @param filePath
     *            string
     * @return the enum FileType.
     * @throws IOException
     *             throws an exception when IO has an error.
     */
    public static FileType getType(String filePath) throws IOException {
        String fileHead = getFileHeaderText(filePath);
        // Guards against the null that bytesToHexString returns for an empty array.
        if (fileHead == null || fileHead.length() == 0) {
            return null;
        }
        // bytesToHexString produces lowercase, and the values are written in uppercase, so the
        // header is uppercased before matching.
        fileHead = fileHead.toUpperCase(Locale.ENGLISH);
        FileType[] fileTypes = FileType.values();

        for (FileType type : fileTypes) {
            // The first prefix match wins, so declaration order decides when one value is a prefix
            // of another.
            if (fileHead.startsWith(type.getValue())) {
                return type;
            }
        }
        return null;
    }

    /**
     * This enum saves the type values of the files.
     * 
     */
    public enum FileType {
        /**
         * A constant's first letter selects the category in getName; its value is an uppercase hex
         * prefix matched by getType.
         */
        AOGG("4F676753"),
		IJPEG("FFD8FF"),
		IPNG("89504E47"),
		IGIF("47494638"),
		ITIFF("49492A00"),
		IBMP("424D"),
		IDWG("41433130"),
		IPSD("38425053"),
		TRTF("7B5C727466"),
		AXML("3C3F786D6C"),
		THTML("68746D6C3E"),
		MEML("44656C69766572792D646174653A"),
		TDBX("CFAD12FEC5FD746F"),
		TPST("2142444E"),
		AXLS_DOC("D0CF11E0"),
		AMDB("5374616E64617264204A"),
		AWPD("FF575043"),
		AEPS("252150532D41646F6265"),
		APDF("255044462D312E"),
		AQDF("AC9EBD8F"),
		APWL("E3828596"),
		AZIP("504B0304"),
		ARAR("52617221"),
		UWAV("57415645"),
		UAVI("41564920"),
		URAM("2E7261FD"),
		V3GPP("000000186674797"),
		VRM("2E524D46"),
		UMPG("000001BA"),
		VMOV("6D6F6F76"),
		VASF("3026B2758E66CF11"),
		UAMR("2321414D520A"),
		XVCARD("424547494E3A"),
        UMID("4D546864");

        private String value = "";

        private FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            // Strips the category letter, e.g. IJPEG gives image/jpeg and AXLS_DOC gives
            // application/xls_doc. A name with no known letter, such as TRTF, is only lowercased
            // to trtf, and XVCARD ends as text/x-vcard.
            String name = name();
            if (name.startsWith("A")) {
                name= "application/" + name.substring(1);
            } else if (name.startsWith("I")) {
                name= "image/" + name.substring(1) ;
            } else if (name.startsWith("V")) {
                name= "video/" + name.substring(1) ;
            } else if (name.startsWith("U")) {
                name= "audio/" + name.substring(1) ;
            } else if (name.startsWith("XVCARD")) {
                name= "text/x-vCard";
            }
            return name.toLowerCase(Locale.ENGLISH);
        }

        /**
         * Changes the shared enum constant, so all later getType calls match against the new
         * value.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }
}
