/*
 * Reads a zip backup package at filePath. Meta info comes from the first entry whose name ends in
 * .mt, and each other entry is decoded as UTF-8 and passed to a ReaderCallback, one call per
 * entry. The public read and readMetaInfo reject an empty path and then delegate to protected
 * overloads, which subclasses such as the directory-based app reader replace.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 从zip中读取数据
 *
 */
public class PackageFileReader {
    
    protected String filePath;

    public PackageFileReader(String filePath) {
        this.filePath = filePath;
    }
    
	/**
	 * 读取 .mt 条目中的 meta 信息
	 *
	 */
	public String readMetaInfo() throws IOException {
		String packageFile = prepareReadFile();
		return readMetaInfo(packageFile);
	}
	
	/**
	 * 读取 .mt 条目中的 meta 信息
	 *
	 */
	protected String readMetaInfo(String packageFile) throws IOException {
		
		// Scans entries until the first .mt entry; if none exists, it returns an empty string.
		ZipInputStream zis = null;
		File importFile = new File(packageFile);
		
		zis = new ZipInputStream(new FileInputStream(importFile));
		
		String metaInfoString = "";
		ZipEntry entry = null;
		
		while((entry = zis.getNextEntry()) != null) {
			String entryName = entry.getName();
			if(entryName.endsWith(".mt")) {
				metaInfoString = readInputStream(zis);
				zis.closeEntry();
				break;
			}
			zis.closeEntry();
		}
		
		zis.close();
		
		return metaInfoString;
	}

    /**
     * A null or empty path raises FileNotFoundException before any file is opened.
     */
    private String prepareReadFile() throws FileNotFoundException {
        String packageFile = filePath;
		
		if(TextUtils.isEmpty(packageFile)) {
			throw new FileNotFoundException("import file is null");
		}
        return packageFile;
    }

	/**
	 * 读取 zip 中的信息
	 *
	 */
	public void read(ReaderCallback callback) throws IOException, UserCancelException {
	    String packageFile = prepareReadFile();
		readFile(callback, packageFile);
	}
	
	/**
	 * 读取 zip 文件内容
	 *
	 */
	protected void readFile(ReaderCallback callback, String packageFile) throws IOException, UserCancelException {
		
		ZipInputStream zis = null;
		File importFile = new File(packageFile);
		
		zis = new ZipInputStream(new FileInputStream(importFile));

		ZipEntry entry = null;
		// 跳过以 .mt 结尾的 meta 信息条目
		while((entry = zis.getNextEntry()) != null) {
			String entryName = entry.getName();
			// Each non-meta entry is read to its end before the next entry is fetched, so the
			// callback always receives a complete entry.
			if(!entryName.endsWith(".mt")) {
				String jsonContent = readInputStream(zis);
				callback.onReadEntry(jsonContent);
			}
			zis.closeEntry();
		}
		
		zis.close();
	}
	
	/**
	 * 把 zipInputStream 中的数据读取为string
	 *
	 */
	protected String readInputStream(InputStream is) throws IOException {
		// For a ZipInputStream, read stops at the end of the current entry. All bytes are
		// collected before decoding, so multibyte UTF-8 characters split across 1024-byte chunks
		// still decode correctly.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bf = new byte[1024];
		int len = is.read(bf);
		while (len > 0) {
			baos.write(bf, 0, len);
			len = is.read(bf);
		}
		baos.flush();
		return new String(baos.toByteArray(),"UTF-8");
	}

	/**
	 * zip 文件是否存在
	 * 
	 */
	public boolean existsFile() {
		File file = new File(filePath);
		return file.exists();
	}
	
	public static interface ReaderCallback {
		
		public void onReadEntry(String entryContent) throws IOException, UserCancelException;
		
	}
}
