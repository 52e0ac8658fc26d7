/*
 * A FileInputStream that passes every byte it reads through a KaiSa decrypt table, so data written
 * by KaiSaOutputStream with the same key reads back as plain bytes. Every read overload goes
 * through the three-argument read, which decrypts only the bytes actually returned. Static helpers
 * decrypt a hex string, or copy a file into a decrypted file in chunks of at most BUFFER_SIZE
 * bytes.
 */
package com.lenovo.leos.push;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class KaiSaInputStream extends FileInputStream {
	private static final int BUFFER_SIZE = 8192;

	public KaiSaInputStream(File file, String key)
			throws FileNotFoundException {
		super(file);
		// Field initializers run right after super(...) and before this line, so the null
		// initializer on mKaiSa does not undo this assignment.
		mKaiSa = new KaiSa(key);
	}

	public KaiSaInputStream(String name, String key) throws FileNotFoundException {
		super(name);
		mKaiSa = new KaiSa(key);
	}

	private KaiSa mKaiSa = null;

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int l;
		l = super.read(buffer, offset, count);
		if (-1 == l) {
			return -1;
		}
		// Only the l bytes just filled are decrypted; the rest of the buffer is left as it was.
		for (int i = offset; i < offset + l; i++) {
			buffer[i] = (byte) mKaiSa.decrypt(buffer[i]);
		}
		return l;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Reading through the array path decrypts the byte exactly once, and & 0xff keeps results
		// in 0..255 so that -1 only signals end of stream.
		return -1 == read(one, 0, 1) ? -1 : one[0] & 0xff;
	}
	/**
	 * 解密
	 * 
	 * @param dest
	 * @param key
	 */
	public static String decrypt(String dest, String key) {
		String ret = null;
		try {
			if (null == dest || null == key) {
				return null;
			}
			KaiSa ks = new KaiSa(key);
			if (null == ks) {
				return null;
			}
			// Each pair of hex characters is one byte: "c8" parses to 200, is cast to byte -56,
			// and is then mapped through the table. An odd-length string makes the last substring
			// run past the end, and the caught exception leads to a null result.
			byte[] buf = new byte[dest.length()>>1];
			if (null == buf) {
				return null;
			}
			for (int i = 0; i < dest.length() ; i+=2) {
				buf[i>>1] = (byte) Integer.parseInt(dest.substring(i, i + 2), 16);
			}
			
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) ks.decrypt(buf[i]);
			}
			
			// Bytes are turned into text with the platform default charset, the same charset
			// encrypt(String, String) uses through getBytes().
			ret = new String(buf);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 解密文件
	 * 
	 * @param input_file_name
	 * @param output_file_name
	 * @param key
	 */
	public static boolean decrypt(String input_file_name,
			String output_file_name, String key) {
		boolean ret = false;
		
		try {
			File f = new File(input_file_name);
			if (!f.exists()) {
				return false;
			}
			
			KaiSaInputStream ksis = new KaiSaInputStream(f, key);
			if (null == ksis) {
				return false;
			}
			
			final OutputStream os = new FileOutputStream(output_file_name);
			if(null == os){
				return false;
			}
			
			// Each buffer holds min(BUFFER_SIZE, remaining) bytes, so a 20000-byte file is handled
			// in chunks of 8192, 8192 and 3616 until len reaches 0; an empty file makes one
			// zero-length pass.
			int size = BUFFER_SIZE;
			long len = f.length();
			byte[] buf = null;
			while ( 0 <= len) {
				if (size <= len) {
					buf = new byte[size];
				}else{
					buf = new byte[(int) len];
				}
				len -= ksis.read(buf);
				os.write(buf);
				
				if(0 < len){
					continue;
				}
				break;
			}
			
			os.flush();
			os.close();
			
			ksis.close();
			
			// The result is true only when every step finished without a caught exception; a
			// missing input file returns false before any output file is opened.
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
