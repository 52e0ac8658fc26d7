/*
 * A FileOutputStream that passes every byte through a KaiSa encrypt table before it reaches disk.
 * Static helpers encrypt a string into lowercase hex, or a whole file into another file.
 * KaiSaInputStream is the inverse when given the same key string, since KaiSa derives its tables
 * only from the key.
 */
package com.lenovo.leos.push;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class KaiSaOutputStream extends FileOutputStream {
	private static final int BUFFER_SIZE = 8192;

	public KaiSaOutputStream(String filename, String key)
			throws FileNotFoundException {
		super(filename);
		// The field initializer runs before this line, so mKaiSa keeps this instance.
		mKaiSa = new KaiSa(key);
	}

	public KaiSaOutputStream(File file, String key)
			throws FileNotFoundException {
		super(file);
		mKaiSa = new KaiSa(key);
	}

	private KaiSa mKaiSa = null;

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Encryption is done in place, so after the call the caller's array holds ciphertext from
		// offset to offset + count - 1.
		for (int i = offset; i < offset + count; i++) {
			buffer[i] = (byte) mKaiSa.encrypt(buffer[i]);
		}
		super.write(buffer, offset, count);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(int b) throws IOException {
		// encrypt masks b to 0..255, and FileOutputStream writes its low 8 bits.
		super.write(mKaiSa.encrypt(b));
	}

  /**
   * 加密字符串
   * 
   * @param src
   * @param key
   */
  public static String encrypt(String src, String key) {
    // An empty src yields "", and a null src or key yields null.
    String ret = "";
    try {
      if (null == src || null == key) {
        return null;
      }

      KaiSa ks = new KaiSa(key);
      if (null == ks) {
        return null;
      }

      byte[] buf = new byte[src.getBytes().length];
      if (null == buf) {
        return null;
      }
      System.arraycopy(src.getBytes(), 0, buf, 0, src.getBytes().length);

      for (int i = 0; i < buf.length; i++) {
        buf[i] = (byte) ks.encrypt(buf[i]);
        // %02x prints a byte as its unsigned value in two digits, so -56 becomes "c8". Every input
        // byte therefore gives exactly two characters, the layout KaiSaInputStream.decrypt(String,
        // String) parses.
        ret += String.format("%02x", buf[i]);
      }

    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

	/**
	 * 加密文件
	 * 
	 * @param input_file_name
	 * @param output_file_name
	 * @param key
	 */
	public static boolean encrypt(String input_file_name,
			String output_file_name, String key) {
		boolean ret = false;
		try {
			File f = new File(input_file_name);
			if (!f.exists()) {
				return false;
			}

			InputStream is = new FileInputStream(f);
			if (null == is) {
				return false;
			}

			KaiSaOutputStream ksos = new KaiSaOutputStream(output_file_name,
					key);
			if (null == ksos) {
				return false;
			}

			int size = BUFFER_SIZE;
			byte[] buf = null;
			long len = f.length();

			// Chunks are min(BUFFER_SIZE, remaining) bytes long, and only the n bytes read are
			// encrypted and written. The loop also stops if read reports end of stream before len
			// reaches 0.
			while (0 <= len) {
				if (size <= len) {
					buf = new byte[size];
				} else {
					buf = new byte[(int) len];
				}
				int n = is.read(buf);
				if (n < 0) {
					break;
				}
				len -= n;
				ksos.write(buf, 0, n);

				if (0 < len) {
					continue;
				}
				break;
			}

			ksos.flush();
			ksos.close();

			is.close();

			ret = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
