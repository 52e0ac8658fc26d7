package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Adler-32 and CRC-32 of text, as decimal numbers; the values are cached and compared with the
 * server, so their text form must not change.
 */
public final class ChecksumUtil {
	private ChecksumUtil() {
	}

	/** {adler32, crc32} of the UTF-8 bytes of the text, as decimal text. */
	public static String[] computeChecksum(String text) {
		byte[] bytes;
		try {
			// UTF-8 is always supported in Java, so the platform-charset fallback below is not
			// expected to run.
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		// Both values are unsigned 32-bit numbers held in a long, so the text is never negative
		// and at most 4294967295.
		return new String[] { String.valueOf(adler32(bytes)), String.valueOf(crc32(bytes)) };
	}

	public static long adler32(byte[] bytes) {
		Adler32 adler = new Adler32();
		adler.update(bytes);
		return adler.getValue();
	}

	public static long crc32(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}
}
