/*
 * Turns a key string into two 256-entry byte substitution tables that are inverses, so
 * decrypt(encrypt(x)) equals x & 255. The constructor first fills both tables with a rotation by
 * an offset taken from the key. It then swaps entries driven by the key bits and fixes up the
 * decrypt table after each swap. The same key string always yields the same tables, which lets the
 * stream classes pair encryption with decryption.
 */
package com.lenovo.leos.push;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class KaiSa {

	private static final String TAG = "KaiSa";

	private static final int KAISA_LENGTH = 256;
	private static final int KAISA_MASK = KAISA_LENGTH - 1;
	/**
	 * Static and rewritten by every constructor, so it holds the offset of the most recently built
	 * instance, while the tables belong to each instance.
	 */
	private static int KAISA_OFFSET = 9;
	private static final String DEFAULT_KAISA_ID = "KAISA_DEFAULT_KEY";

	private final int[] ENCRYPT_TABLE;
	private final int[] DECRYPT_TABLE;

	public KaiSa(String id) {
		ENCRYPT_TABLE = new int[KAISA_LENGTH];
		DECRYPT_TABLE = new int[KAISA_LENGTH];
		if (null == id || 0 == id.length()) {
			id = DEFAULT_KAISA_ID;
		}
		byte[] key = new byte[16];
		long m = 0;
		int len = Math.min(id.getBytes().length, 16);
		for (int i = 0; i < len; i++) {
			m += (long) id.getBytes()[i];
			key[i] = id.getBytes()[i];
		}
		// The offset is the signed sum of up to the first 16 key bytes, masked to 0..255. For key
		// "AB", 65 + 66 = 131, giving ENCRYPT_TABLE[200] = 75 and DECRYPT_TABLE[75] = 200.
		KAISA_OFFSET = (int) (m & KAISA_MASK);

		for (int i = 0; i < KAISA_LENGTH; ++i) {
			ENCRYPT_TABLE[i] = (i + KAISA_OFFSET) & KAISA_MASK;
			DECRYPT_TABLE[i] = (i - KAISA_OFFSET) & KAISA_MASK;

		}

		try {
			DataInputStream bis = new DataInputStream(
					new ByteArrayInputStream(key));
			// The zero-padded 16-byte key is read as two big-endian longs.
			long l = bis.readLong();
			long r = bis.readLong();
			bis.close();

			byte lb, rb;
			int kt, t;
			lb = rb = (byte) (KAISA_LENGTH & 0xff);
			kt = t = 0;

			for (int i = 0; i < key.length; ++i) {
				// lb and rb shift by i bits and do not change inside the j loop, so kt is the same
				// for all 16 swaps of row i, and rows 0 to 15 cover all 256 slots.
				lb = (byte) ((l >>> i) & 0xff);
				rb = (byte) ((r >>> i) & 0xff);

				for (int j = 0; j < 16; ++j) {
					kt = ((lb ^ rb) & 0xff);
					t = ENCRYPT_TABLE[i * 16 + j];
					ENCRYPT_TABLE[i * 16 + j] = ENCRYPT_TABLE[kt];
					ENCRYPT_TABLE[kt] = t;

					// After E[a] and E[kt] swap their values x and y, these lines set D[x] = kt
					// and D[y] = a, so D stays the inverse of E.
					t = DECRYPT_TABLE[ENCRYPT_TABLE[kt]];
					DECRYPT_TABLE[ENCRYPT_TABLE[kt]] = DECRYPT_TABLE[ENCRYPT_TABLE[i
							* 16 + j]];
					DECRYPT_TABLE[ENCRYPT_TABLE[i * 16 + j]] = t;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public int decrypt(int b) {
		// Masking maps signed byte input to an index, for example byte -56 reads slot 200; results
		// are 0..255, so callers cast back to byte.
		return DECRYPT_TABLE[b & KAISA_MASK];
	}

	public int encrypt(int b) {
		return ENCRYPT_TABLE[b & KAISA_MASK];
	}
}
