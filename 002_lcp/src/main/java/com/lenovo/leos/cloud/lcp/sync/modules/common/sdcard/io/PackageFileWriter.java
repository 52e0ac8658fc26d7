/*
 * Writes a zip backup package through one lazily opened ZipOutputStream. initWriteFile chooses the
 * target on first use, either the default export path or fileFullPath plus ".tmp", and opens the
 * stream; writeMetaData and writeToFile then add entries to it. The stream stays open across calls
 * until writeToFile runs with isFinish or close is called. On an IOException during a write or
 * close, the partial zip is deleted. convert2RealFile finally drops the ".tmp" suffix.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 把数据写入zip中
 *
 */
public class PackageFileWriter {
	/**
	 * TEM_FILE_STR marks an unfinished zip file; TEM_DIR_STR marks an unfinished backup directory
	 * written by AppPackageFileWriterV2.
	 */
	public final static String TEM_FILE_STR = ".tmp";
	public final static String TEM_DIR_STR = "-tmp";
	
    
	private final static String TAG = "PackageFileWriter";
    
    /**
     * Both fields feed SDCardBackupUtil.getExportFilePath to build the default export location.
     */
    protected String modeName;
    protected String format;
    
    public PackageFileWriter(String modeName, String format) {
        this.modeName = modeName;
        this.format = format;
    }
    
    /**
     * Without fileFullPath, the default path is built with count 0. A plain file is deleted
     * directly and a directory recursively; the method returns false when nothing exists.
     */
    public synchronized boolean deleteFile(Context context, long time, String fileFullPath) throws FileNotFoundException {
        File deleteFile = null;
        if(TextUtils.isEmpty(fileFullPath)){
            deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName, time, 0, format));
        }else{
            deleteFile = new File(fileFullPath);
        } 
        if (deleteFile != null && deleteFile.exists()) {
            if (deleteFile.isFile()) {
                return deleteFile.delete();
            }
            if (deleteFile.isDirectory()) {
                return deleteDir(deleteFile);
            }
        }
        return false; 
    }
    
    /**
     * Deletes depth-first. The result reflects only the final delete of this file, so a child that
     * cannot be removed shows up only as the parent's delete failing.
     */
    public boolean deleteDir(File file) {
        if(file.exists()){
            if(file.isFile()){
                return file.delete();
            }else if(file.isDirectory()){
                File[] files = file.listFiles();
                for(int i = 0; i < files.length; i++){ 
                    deleteDir(files[i]);
                }
            }
            return file.delete();
        }
        return false; 
    }
    
    /**
     * File.delete removes only a plain file or an empty directory here.
     */
    public boolean deleteFile(Context context, long time) throws FileNotFoundException {
        File deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName, time, 0, format));
        if(deleteFile.exists()){
            return deleteFile.delete();
        }
        return false;
    }
    

    /**
     * 写出数据的zip文件
     */
    private File exportFile = null;
    /**
     * Null when no package is open. exportFile is kept after closing so that convert2RealFile can
     * still rename it.
     */
    private ZipOutputStream zos = null;
    
    
    public File getExportFile() {
        return exportFile;
    }
    
    /**
     * Uses time 0, count 0 and no explicit path, so the default export path decides the target.
     */
    public void writeToFile(Context context, Protocol export, int index, boolean isFinish) throws IOException {
        writeToFile(context, export, index, 0 , 0, isFinish, null);
    }
    
	/**
	 * 写入到文件
	 */
	public void writeToFile(Context context, Protocol export, int index, long time, int count, boolean isFinish, String fileFullPath) throws IOException {
	    try {
            initWriteFile(context, time, count, fileFullPath);
            // The entry name comes from SDCardBackupUtil using the export file and the index,
            // which gives one entry per index.
            ZipEntry entry = new ZipEntry(SDCardBackupUtil.getExportZipInnerFileName(exportFile, index));
            zos.putNextEntry(entry);
            zos.write(export.toBytes());
            zos.closeEntry();
        } catch (IOException e){
            // The partial package is deleted before the exception is rethrown; the finally block
            // still closes the stream when isFinish is set.
            deleteFile(exportFile);
            throw e;
        } finally {
            // The stream is closed only on the finishing call, so several writeToFile calls land
            // in the same zip.
            if(isFinish && zos != null) {
                zos.close();
                zos = null;
            }
        }
	}

	public void close() throws IOException {
	    try {
	        if (zos != null) {
	            zos.close();
	            zos = null;
            }
        } catch (IOException e){
            deleteFile(exportFile);
            throw e;
        }
	}
	
	/**
     * 删除备份文件
     */
    private void deleteFile(File file){
        if(file != null && file.exists()){
            boolean success = file.delete();
            if(!success){
                Log.w(TAG, "Delete file failed! file: "+file.getAbsolutePath());
            }
        }
    }
	
    /**
     * 写入备份信息
     */
    public void writeMetaData(Context context, long backupTime, int dataNumber, String moduleName) throws IOException {
		// fileFullPath is left unset, so if no stream is open yet, the default export path is
		// chosen.
		SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
		info.backupTime = backupTime;
		info.dataNumber = dataNumber;
		info.moduleName = moduleName;
		writeMetaData(context,info);
    }

	/**
	 * Adds the info.mt entry without closing the stream, so content entries can follow in the same
	 * zip.
	 */
	public void writeMetaData(Context context, SdcardBackupMetaInfo info) throws IOException {
        initWriteFile(context, info.backupTime, info.dataNumber, info.fileFullPath);
        ZipEntry entry = new ZipEntry("info.mt");
    	zos.putNextEntry(entry);
    	zos.write(info.toBytes());
    	zos.closeEntry();
	}
	
	/**
	 * Does nothing while a stream is open. After a close, the next call opens a fresh
	 * FileOutputStream, which truncates the chosen file.
	 */
	public void initWriteFile(Context context, long time, int count, String fileFullPath) throws IOException {
	    if(exportFile==null || zos==null) {
	    	if (TextUtils.isEmpty(fileFullPath)) {
	    		exportFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName, time, count, format));
	    	}else {
	    		// For example, "/sdcard/backup/contact.zip" becomes
	    		// "/sdcard/backup/contact.zip.tmp".
	    		fileFullPath += PackageFileWriter.TEM_FILE_STR;
	    		exportFile = new File(fileFullPath); 
	    	}
	    	File parentFile = exportFile.getParentFile();
	    	// A path with no directory part has no parent and is rejected with an IOException.
	    	if(parentFile != null) {
	    		parentFile.mkdirs();
	    		if(parentFile.exists()) {
	    			try {
	    				zos = new ZipOutputStream(new FileOutputStream(exportFile));
	    			} catch (FileNotFoundException e) {
	    				tryCreateParentAndZosAgain(parentFile, e, "try1:");
	    			}
	    		}
	    		else {
	    			// A second mkdirs attempt; the parent is accepted if it then exists as a
	    			// directory, even when that mkdirs call returns false.
	    			if(!parentFile.mkdirs() && !parentFile.isDirectory()) {
	    				String errMsg = "tried best to creat parent dir, but failed :" + exportFile.getPath()+
	    						" :parent exist=" + (parentFile.exists());
	    				Log.e(TAG, "---"+errMsg);
	    				throw new IOException(errMsg);
	    			}
	    			try {
	    				zos = new ZipOutputStream(new FileOutputStream(exportFile));
	    			} catch (FileNotFoundException e) {
	    				tryCreateParentAndZosAgain(parentFile, e, "try2:");
	    			}
	    		}
	    	}
	    	else {
	    		String errMsg = "no available parent dir, error file path :" + exportFile.getPath();
	    		Log.e(TAG, "---"+errMsg);
	    		throw new IOException(errMsg);
	    	}
	    }
	}

	/**
	 * Waits 500 ms, ignoring any interrupt, then retries mkdirs. If the parent is still not a
	 * directory, it rethrows the original exception. Otherwise it makes one more attempt to open
	 * the stream, and that attempt's failure propagates.
	 */
	private void tryCreateParentAndZosAgain(File parentFile, FileNotFoundException e, String msg)
			throws FileNotFoundException {
		try {
			// wait briefly before retrying to create the parent dir and the stream
			String errMsg = "waiting 0.5s for system flush directory to file system :" + exportFile.getPath();
			Log.e(TAG, "---"+msg+errMsg);
			Thread.sleep(500);
		} catch (InterruptedException ex) {}
		if(!parentFile.mkdirs() && !parentFile.isDirectory()) {
			String errMsg = "tried to creat parent dir , but failed :" + exportFile.getPath()+
					" :parent exist=" + (parentFile.exists());
			Log.e(TAG, "---"+msg+errMsg);
			throw e;
		}
		try {
			zos = new ZipOutputStream(new FileOutputStream(exportFile));
		} catch (FileNotFoundException ex) {
			String errMsg = "tried to creat exportfile again , but failed :" + exportFile.getPath()+
					" :parent exist=" + (parentFile.exists());
			Log.e(TAG, "---"+msg+errMsg);
			throw ex;
		}
	}
	
	/**
	 * Cuts the path at its last ".", so "x.zip.tmp" is renamed to "x.zip". It returns false when
	 * the file is missing, has no ".tmp" suffix, or an exception occurs.
	 */
	public boolean convert2RealFile() {
		File tempFile = exportFile;
		if (tempFile != null && tempFile.exists()) {
			try {
				String strAbsPath = tempFile.getAbsolutePath();
				
				if (strAbsPath!=null && strAbsPath.endsWith(PackageFileWriter.TEM_FILE_STR)) {
					//remove file suffix name.
					String tempFileName = exportFile.getAbsolutePath();
					String realFileName = tempFileName.substring(0, tempFileName.lastIndexOf("."));
					
					boolean success = exportFile.renameTo(new File(realFileName));
					
					Log.d("#####", "convert2RealFile----------" + success);
					return success;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
