/*
 * Keeps per-message working files under <files>/mms/<key>, where key is a message id or another
 * string. putTempFile writes part files there, zip packs a key directory into the tmp directory,
 * unZip unpacks a zip back into its key directory, and the delete methods clear them. Every path
 * is built from getDir, so setApplicationContext must be called first, and only the first context
 * it receives is kept. getTmpFilePath and deleteMmsCacheDir serve callers that extract into the
 * tmp location and then remove the whole cache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * This class saves the mms's part files in the app's private files directory,
 * zips and unzips them and deletes the cache.
 * 
 */
public class MmsFileUtil {
	public static final String TAG = "MmsFileUtil";
	
    public static final String MMS_CACHE_DIR = "/mms/";
    
    public static final String MMS_TMP_DIR = "tmp";
    
	/**
	 * Null until setApplicationContext runs; getDir dereferences it, so every path helper fails
	 * before that call.
	 */
	private static Context applicationContext = null;

	public static void setApplicationContext(Context context) {
		if (applicationContext == null)
			applicationContext = context;
	}

	public static void putTempFile(int messageId, String fullname, File sourceFile)
			throws IOException {
		InputStream nInput = new FileInputStream(sourceFile);
		try {
			putTempFile(String.valueOf(messageId), fullname, nInput);
		} finally {
			IOUtil.close(nInput);
		}
	}

	public static void putTempFile(String key, String fullname, InputStream sourceInputStream)
			throws IOException {
		String rootDir = getDir();
		// getDir ends with a separator, so key is appended directly, e.g. key 42 gives
		// <files>/mms/42.
		File saveTempFile = new File(rootDir + key);
		createDirectory(saveTempFile);

		File resultFile = new File(saveTempFile, fullname);
		// createFile keeps an existing file, and the output stream below then overwrites it from
		// the start.
		createFile(resultFile);
		FileOutputStream nOutputStream = new FileOutputStream(resultFile);
		try {
			IOUtil.fromTo(sourceInputStream, nOutputStream, false);
		} finally {
			IOUtil.close(nOutputStream);
		}
	}
	
	
	public static void putTempFile(String key, String fullname, String content, String subject)
			throws IOException {
		String rootDir = getDir();
		File saveTempFile = new File(rootDir + key);
		createDirectory(saveTempFile);

		File resultFile = new File(saveTempFile, fullname);
		createFile(resultFile);

		BufferedWriter nInput = null;
		Writer out = null;
		try {
			out = MmsUtil.outputStreamToWriter(new FileOutputStream(resultFile));
			nInput = new BufferedWriter(out);

			// Any name containing smil gets the subject on its own line before the content; other
			// parts get only the content.
			if (fullname.contains("smil")) {
				nInput.write(subject);
				nInput.newLine();
				nInput.write(content);
			} else {
				nInput.write(content);
			}
			nInput.flush();
		} catch (Exception e) {
			// Only IOException reaches the caller; other exceptions, such as from a null content
			// or subject, are logged and swallowed.
			Log.e(TAG, " putTempFile Exception", e);
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		} finally {
			IOUtil.close(nInput,out);
		}
	}
	
	public static String getDir() {
		return applicationContext.getFilesDir().getAbsolutePath() + MMS_CACHE_DIR;
	}

	public static String zip(int messageId, String additionalName) throws IOException {
		return zip(String.valueOf(messageId), additionalName);
	}
	
	public static String zip(String key, String additionalName) throws IOException {
		String rootDir = getDir();
		File dir = new File(rootDir + key);
		// A key with no directory throws FileNotFoundException before any output is created.
		if (!dir.exists()) {
			throw new FileNotFoundException();
		}
			
		String baseDir = dir.getAbsolutePath();
		String outPath = rootDir + File.separator + MMS_TMP_DIR + File.separator + additionalName;

		File file = new File(outPath);
		File parent = file.getParentFile();

		// The archive goes into the tmp directory, and its parent is created first if missing.
		createDirectory(parent);

		ZipManager zipManager = new ZipManager();
		zipManager.createZip(baseDir, outPath);

		return outPath;
	}

	public void unZip(String key, String filename)
			throws IOException {

		String rootDir = getDir();
		File saveTempFile = new File(rootDir + key);
		createDirectory(saveTempFile);

		File zipFile = new File(saveTempFile, filename);
		
		if (!zipFile.exists()) {
			throw new FileNotFoundException();
		}
		
		String sourceZip = zipFile.getAbsolutePath();
		ZipManager zipManager = new ZipManager();
		// Entries are released into the same key directory that holds the zip.
		zipManager.releaseZipToFile(sourceZip, saveTempFile.getAbsolutePath());
	}

	public boolean deleteDirByPduId(String key) {
		String rootDir = getDir();
		File dir = new File(rootDir + key);
		boolean flag = false;
		if (!dir.exists()) {
			return flag;
		}

		flag = true;

		File[] files = dir.listFiles();
		for (File file : files) {
			// Only plain files are deleted and the directory itself stays. The returned flag
			// reflects the last entry listed, or stays true for an empty directory.
			flag = file.isFile() && file.delete();
		}
		return flag;
	}

	public static boolean deleteMmsCacheDir() {
		try {
			String rootDir = getDir();
			File dir = new File(rootDir);
			if (dir.exists()) {
				// Returns true only when the recursive delete removed the root itself; a missing
				// root gives false.
				if (deleteCacheDir(dir)) {
					return true;
				} else {
					return false;
				}
			}
			
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, " deleteMmsCacheDir FileNotFoundException", fnfe);
		}
		return false;
	}

	public static boolean deleteCacheDir(File dir) throws FileNotFoundException {
		boolean flag = false;
		File[] files = dir.listFiles();
		// An empty directory is deleted at once. Otherwise children are removed depth-first before
		// the directory, and the result is that of the final delete, which fails if any child
		// remained.
		if (files.length == 0) {
			flag = dir.delete();
			return flag;
		}

		for (File file : files) {
			if (file.isFile()) {
				flag = file.delete();
			} else if (file.isDirectory()) {
				flag = deleteCacheDir(file);
			}
		}
		flag = dir.delete();
		return flag;
	}

	public static String getTmpFilePath() throws FileNotFoundException {
		String rootDir = getDir();
		// No separator follows tmp, so a caller that appends a name gets a sibling path such as
		// <files>/mms/tmpNAME.
		return rootDir + MMS_TMP_DIR;		
	}

	public static File getZipFile(RequestMmsEntity result) throws IOException{
		// Address and date are appended straight to the tmp path, e.g. address 555 and date 7 give
		// <files>/mms/tmp555/7. An empty file is created there if it is missing.
		File tmpFile = new File(getTmpFilePath() + result.getAddress() + File.separator
				+ result.getDate());
		if (!tmpFile.exists()) {
			createFile(tmpFile);
		}
		return tmpFile;
	}
	

	public static void createDirectory(File file) throws IOException {
		// Throws when mkdirs fails for a path that did not exist; any existing path, even a file,
		// passes.
		if (!file.exists()) {
			boolean flag = file.mkdirs();
			if (!flag) {
				throw new IOException("Create directory failed");
			}
		}
	}


	public static void createFile(File file) throws IOException {
		// Parents are created first and an existing file is kept as is; a failure at either step
		// throws IOException.
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
			throw new IOException("Create file failed");
		}
		
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Create file failed");
		}
	}	
}
