package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of a directory and unzips an archive into a directory.
 */
public class ZipManager {

	public ZipManager() {
	}

	/**
	 * Extracts every entry below outDir; an entry that would land outside it fails the whole call.
	 */
	public void releaseZipToFile(String zipPath, String outDir) throws IOException {
		File dir = new File(outDir);
		// The trailing separator keeps a sibling such as "/cache/mms-package2" from passing the
		// prefix test for "/cache/mms-package".
		String base = dir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				// Canonical paths resolve ".." and links, so an entry like "../x" is refused
				// before it is written. Entries extracted before it stay on disk.
				if (!out.getCanonicalPath().startsWith(base)) {
					throw new IOException("zip entry outside the target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					MmsFileUtil.createDirectory(out);
				} else {
					MmsFileUtil.createFile(out);
					OutputStream os = new FileOutputStream(out);
					try {
						IOUtil.fromTo(zis, os, false);
					} finally {
						IOUtil.close(os);
					}
				}
				zis.closeEntry();
			}
		} finally {
			IOUtil.close(zis);
		}
	}

	/**
	 * Zips the files directly inside sourceDir, each under its own name.
	 */
	public void createZip(String sourceDir, String zipPath) throws IOException {
		// Only regular files at the top level are packed; subdirectories are skipped. A missing
		// directory gives an empty zip.
		File[] files = new File(sourceDir).listFiles();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			for (File file : files == null ? new File[0] : files) {
				if (!file.isFile()) {
					continue;
				}
				// Entry names are bare file names, so names are unique within one directory.
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream is = new FileInputStream(file);
				try {
					IOUtil.fromTo(is, zos, false);
				} finally {
					IOUtil.close(is);
				}
				zos.closeEntry();
			}
		} finally {
			IOUtil.close(zos);
		}
	}
}
