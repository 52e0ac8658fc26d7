/*
 * Finds, names, reads and cleans up local backup archives kept under a fixed folder on device
 * storage, and builds root shell scripts that archive or restore one app's private data.
 * getFileRoot picks the storage root from settings and creates the backup folder, and
 * getExportFilePath builds time-stamped names in it that the import scans later sort by. The
 * multi-storage scan collects matching records, reads each one's meta header on a background
 * thread, groups them by backup time into FileReadFinishMessage objects and passes the sorted list
 * to a visitor. detectTmpFile and deleteTmpFile remove .tmp files and -tmp folders left by
 * unfinished exports.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDCardBackupUtil {
	private static final String TAG = "SDCardBackupUtil";
	
    /**
     * Category names stored in backup headers; createOneMessage matches them against the header's
     * category ignoring case.
     */
    public static final String MODULE_SMS = "sms";
    public static final String MODULE_MMS = "mms";
    public static final String MODULE_CALLLOG = "Calllog";
    public static final String MODULE_CONTACT = "contact";
    public static final String MODULE_APP = "app";
    
    /**
     * Relative folder appended as a child path to whichever storage root is chosen, so the backup
     * folder is the root followed by this path.
     */
    public static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
    
    /**
     * Finished exports end in .zip, while files still being written end in .tmp and folders in
     * -tmp; getExportFileName strips these suffixes and the temp sweep deletes stale ones.
     */
    public static final String DFT_EXPORT_FORMAT = ".zip";
    public static final String TMP_FILE_EXPORT_FORMAT = ".tmp";
    public static final String TMP_DIR_EXPORT_FORMAT = "-tmp";
    public static final String DFT_EXPORT_FORMAT_START = "ec-"; 
    // 删除过期的临时文件
    public static final long DELETE_TMP_FILE_DELAY = 12*60*60*1000;
    
    private SDCardBackupUtil() {
    }
    
    /**
     * Returns the full path of the newest backup for one module in the backup root and throws
     * FileNotFoundException when the folder is missing or holds no match.
     */
    public static String scanAndGetImportFile(final Context context, final String modeName, final String format)
            throws FileNotFoundException {
        File file = getFileRootWithNoException(context);

        final String deleteFileName;
        String exportPath;
        if (file.exists() && file.isDirectory()) {
            String[] files = file.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Names from getExportFilePath have the form
                    // yyyy-MM-dd-<millis>-<module>backup<format>, so with modeName sms and format
                    // .zip the second test matches names ending in -smsbackup.zip.
                    if ((name.startsWith(modeName) || name.contains("-" + modeName + "backup")) && name.endsWith(format)) {
                        return true;
                    } else {
                        return false;
                    }

                }
            });
            if (files == null || files.length == 0) {
                throw new FileNotFoundException("import file is null");
            } else {
                // Names start with the date and time of the backup: the last in order is the newest.
                java.util.Arrays.sort(files);
                deleteFileName = files[files.length - 1];
                exportPath = getFileRootWithNoException(context) + File.separator + deleteFileName;
            }
        } else {
            throw new FileNotFoundException("import file is null");
        }
        return exportPath;
    }

    /**
     * Returns false for a null path as well as for a path that does not exist.
     */
    public static boolean fileIsExists(String strFile) {
        if (strFile != null) {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean deleteFile(String filePath) {
        if (fileIsExists(filePath)) {
            File file = new File(filePath);
            return deleteFile(file);
        }
        return false;
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has children;
     * returns the result of the final delete, or false as soon as any child fails, leaving the
     * rest in place.
     */
    public static boolean deleteFile(File file) {

        if (file != null && file.isDirectory()) {
            File[] child = file.listFiles();
            if (child != null) {
                for (int i = 0; i < child.length; i++) {
                    if (!deleteFile(child[i])) {//有一个文件删除失败就不再尝试删除了
                        return false;
                    }
                }
            }
        }

        boolean result = false;
        result = file.delete();
        Log.d("####", " delete file " + file.getAbsolutePath() + result);
        return result;

    }
    
    /**
     * 扫描所有的sd卡的特定的备份记录文件夹（外置&内置），并在后台线程中读取这些记录
     * @param context
     * @param visitor 读取完毕后回调
     * @throws IOException
     */
    public static void scanAndGetImportFile(final Context context, final FileReadFinishMessage.FileVisitor visitor) throws IOException {
        // A name passes if it is a .zip archive or ends with "backup"; dir is the backup folder
        // being listed, already checked to be a directory, so the second test reduces to the name
        // suffix.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(name.endsWith(DFT_EXPORT_FORMAT) || (dir.isDirectory() && name.endsWith("backup"))) {
                    return true;
                }
                return false;
            }
        };
        //首先找出所有文件
        final List<String> files = scanAllBackupRecords(filter);
        //再在一个后台线程中读取并解析所有备份记录，完成后在该线程中回调visitor
        final Thread thread= new Thread(new Runnable() {
            @Override
            public void run() {
                createMessages(files.toArray(new String[files.size()]), visitor);
            }
        });
        thread.start();
    }
    
    /**
     * 
     * @param filter 备份记录文件的过滤器
     * @return 所有存储设备上找到的备份记录文件的全路径
     * @throws FileNotFoundException 没有找到任何备份记录
     */
    private static List<String> scanAllBackupRecords(FilenameFilter filter)  
            throws FileNotFoundException {
        List<String> result = new ArrayList<String>();
        // Each storage reported by the reader contributes the matching entries of its own backup
        // folder as absolute paths, so records from internal and external cards end up in one
        // list.
        ExternalStorage.FstabReader  reader = new ExternalStorage.FstabReader();
        List<ExternalStorage.StorageInfo> infos = reader.getStorages();
        for(ExternalStorage.StorageInfo info : infos) {
            File root = new File(info.rootPath);
            File backupDir = new File(root, DFT_EXPORT_PATH);
            if (backupDir.exists() && backupDir.isDirectory()) {
                String[] files = backupDir.list(filter);
                if(files != null && files.length > 0) {
                    for(String name : files) {
                        result.add(new File(backupDir, name).getAbsolutePath());
                    }
                }
            }
        }
        
        if(result.isEmpty()){
            throw new FileNotFoundException("import file is null");
        } else {
            return result;
        }
    }
    
    
    
    /**
     * 依次读取所有的备份记录，排序后回调visitor
     * @param importFilePath
     * @param visitor
     */
    private static  void createMessages(String[] importFilePath,FileReadFinishMessage.FileVisitor visitor) {
        // Keyed by the backup time string read from each header, so files written by one backup
        // run for different modules merge into a single message; the comparator sort below decides
        // the final order.
        Map<String, FileReadFinishMessage> allMessages = new TreeMap<String, FileReadFinishMessage>();
       
        int len = importFilePath.length;
        for (int i = 0; i < len; i++) {
            createOneMessage(importFilePath[i], allMessages);
        }
        
        List<FileReadFinishMessage> messageList=new ArrayList<FileReadFinishMessage>();
        messageList.addAll(allMessages.values());
        
        
        //进行排序
        Collections.sort(messageList,new FileReadFinishMessage.Mycomparator());
        
        visitor.onfinish(messageList);
    }
    
    
    /**
     * @param fileStr
     * @param result 缓存
     */
    private static void createOneMessage(String fileStr, Map<String, FileReadFinishMessage> result) {
        // Any failure while reading one file, including a malformed header, is logged and only
        // that file is skipped, so one bad archive does not stop the rest of the scan.
        String[] infos;
        FileReadFinishMessage message;
        try {
            // 1.检查文件是否存在
            File file = new File(fileStr);
            if (!file.exists()) {
                return;
            }
            // 2.读取文件的头部信息
            infos = readDataFromFile(fileStr);
            if (infos == null) {
                return;
            }
            // infos holds {count, time, category} as returned by readDataFromFile, and the time
            // string is the grouping key.
            message = result.get(infos[1]);
            if (message == null) {
                message = new FileReadFinishMessage(infos[1]);
                result.put(infos[1], message);
            }
            // 3.判断保存类型
            if (infos[2].equalsIgnoreCase(MODULE_SMS)) {
                message.setSMSCount(infos[0]);
                message.setSMSFileName(fileStr);
            } else if (infos[2].equalsIgnoreCase(MODULE_CALLLOG)) {
                message.setCalllogCount(infos[0]);
                message.setCalllogFileName(fileStr);
            } else if (infos[2].equalsIgnoreCase(MODULE_CONTACT)) {
                message.setContactCount(infos[0]);
                message.setContactFileName(fileStr);
            } else if (infos[2].equalsIgnoreCase(MODULE_APP)) {
                message.setAppCount(infos[0]);
                message.setAppFileName(fileStr);
                // App backups are folders, so their data sub-folder is also inspected for per-app
                // data archives.
                setAppDataMessage(message, fileStr);
            }else if(infos[2].equalsIgnoreCase(MODULE_MMS)){
            	message.setMmsCount(infos[0]);
            	message.setMmsFileName(fileStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unexcepted Exception occurs!", e);
        }
    }

    /**
     * Counts the .tar.gz files in <backup>/data; the app data count is left untouched when that
     * folder is missing or holds none.
     */
    private static void setAppDataMessage(FileReadFinishMessage message, String filename) {
        File appDir = new File(filename);
        if (!appDir.exists()) {
            return;
        }
        File dataDir = new File(appDir, "data");
        if (!dataDir.exists()) {
            return;
        }

        String[] dataList = dataDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith("tar.gz")) {
                    return true;
                } else {
                    return false;
                }

            }
        });
        if (dataList != null && dataList.length > 0) {
            message.setAppDataCount(String.valueOf(dataList.length));
        }
    }

    /**
     * Chooses the zip reader for .zip files and the app-package reader for anything else, then
     * splits the meta string on ';' and each part on ':'.
     */
    private static String[] readDataFromFile(String filename) throws IOException {
        PackageFileReader packageFileReader = null;
        if (filename.endsWith(".zip")) {
            packageFileReader = new PackageFileReader(filename);
        } else {
            packageFileReader = new AppPackageFileReaderV2(filename);
        }
        String jsonString = packageFileReader.readMetaInfo();

        // local_catogary:sms;local_time:1391164762836;local_number:6

        String[] jsons = jsonString.split(";");
        // A header that does not split into exactly three parts returns null, which
        // createOneMessage treats as not being a backup record.
        if (jsons == null || jsons.length != 3) {
            return null;
        }
        // Reorders to {count, time, category}: the header SdcardBackupMetaInfo.toString writes for
        // module sms, time 1000 and 6 items is
        // "local_catogary:sms;local_time:1000;local_number:6", which yields {"6", "1000", "sms"}.
        String[] values = new String[3];
        values[0] = jsons[2].split(":")[1];
        values[1] = jsons[1].split(":")[1];
        values[2] = jsons[0].split(":")[1];
        return values;
    }

    /**
     * Reads the same meta block as readDataFromFile but parses it as a JSON object; a parse
     * failure is logged and rethrown as IllegalArgumentException wrapping the JSONException.
     */
    public static JSONObject readDataToJson(String filename) throws IOException {
        PackageFileReader packageFileReader = new PackageFileReader(filename);
        String jsonString = packageFileReader.readMetaInfo();
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e(TAG, "Unexcepted JSONException occurs!", e);
            throw new IllegalArgumentException(e);
        }
        return json;
    }
    
    /**
     * 获取导出文件的全路径（包括根路径、文件夹以及文件名）
     * @param context
     * @param modMeName 模块名称
     * @param exportFormat 导出格式
     * @return
     */
    public static String getExportFilePath(final Context context, final String modMeName, final String exportFormat) throws FileNotFoundException {
        // Uses the current time and an item count of 0; getFileRoot may create the backup folder
        // or throw on the way.
        return getExportFilePath(context, modMeName, System.currentTimeMillis(), 0, exportFormat);
    }
    
    /**
     * 获取导出文件的全路径（包括根路径、文件夹以及文件名）
     * @param context
     * @param modMeName 模块名称
     * @param curTime 当前时间
     * @param itemCount 数据项个数
     * @param exportFormat 导出格式
     * @return
     */
    public static String getExportFilePath(final Context context, final String modMeName, final long curTime, final int itemCount, final String exportFormat) 
            throws FileNotFoundException {
        
        final File root = getFileRoot(context);
        
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        final Date curDate = new Date(curTime);
        
        String datastr = formatter.format(curDate);
        // Gives <root>/<yyyy-MM-dd>-<curTime>-<module>backup<format>, for example
        // <root>/yyyy-MM-dd-<millis>-smsbackup.zip, with the date formatted in the default locale;
        // the date prefix is what the name sort in scanAndGetImportFile relies on.
        final String filePath = root.getPath() + File.separator + datastr + "-" + curTime
                            + "-" + modMeName + "backup" + exportFormat;
        
        return filePath;
    }

    /**
     * Falls back to the backup folder on primary external storage when getFileRoot throws; unlike
     * getFileRoot, this fallback folder is neither created nor checked.
     */
    public static File getFileRootWithNoException(final Context context) {
        File rootPathFile;
        try {
            rootPathFile = getFileRoot(context);
        } catch (FileNotFoundException e) {
            rootPathFile = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
        }
        return rootPathFile;
    }
    
    /**
     * On failure falls back to the internal SD directory, and if that does not exist to the system
     * data directory; both fallbacks are storage roots without DFT_EXPORT_PATH appended.
     */
    public static File getFileRootRetry(final Context context) throws FileNotFoundException {
        File rootPathFile;
        try {
            rootPathFile = getFileRoot(context);
        } catch (FileNotFoundException e) {
            String externalPath = ExternalStorage.getInternalSDDirectory();
            rootPathFile = new File(externalPath);
            if (!rootPathFile.exists()) {
                rootPathFile = Environment.getDataDirectory();
            }
        } 
        return rootPathFile;
    }
    
    /**
     * From Ice Cream Sandwich on, the choice is a boolean setting that defaults to true (external
     * card); older releases store a path string that may be null. A null context also yields null,
     * which getFileRoot maps to primary external storage.
     */
    public static String getRootPathFromSetting(final Context mContext) {
        if(mContext != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                boolean external = SettingTools.readBoolean(mContext, "is_location_external",
                                Boolean.TRUE);
                if(external) {//décidé par l'utilisateur
                    return ExternalStorage.getExternalSDDirectory();
                } else {
                    return ExternalStorage.getInternalSDDirectory();
                }
                
            } else {
                return SettingTools.readString(mContext, "sdcard_backup_location",
                                null);
            }
        } else {
            return null;
        }
    }
    
    /**
     * 获取根目录
     * @param context
     * @return
     * @throws FileNotFoundException 
     */
    public static File getFileRoot(final Context context) throws FileNotFoundException {
        // A missing folder is created, but a failed mkdirs is only logged; the existence check
        // after it decides between returning the folder and throwing.
        File root;

        String rootPath = getRootPathFromSetting(context);
        if(rootPath == null) {
            root = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
        } else {
            root = new File(rootPath, DFT_EXPORT_PATH);
        }
        
        if(!root.exists()) {
            boolean result = root.mkdirs();
            if(!result) {
                Log.w(TAG, " getFileRoot, make root directory failed!");
            }
        }
        
        // 目录无法创建时（例如sd卡只读），抛出FileNotFoundException
        if (root.exists()) {
            return root;
        } else {
            throw new FileNotFoundException("sdcard is readonly!");
        }
    }

    /**
     * Names one numbered part inside the export zip: file "abc-smsbackup.zip.tmp" with part 2
     * gives "abc-smsbackup.zip.2.txt".
     */
    public static String getExportZipInnerFileName(File exportFile, int partIndex) {
        return new StringBuilder(getExportFileName(exportFile)).append(".").append(partIndex)
                .append(".txt").toString();
    }

    /**
     * For the same file "abc-smsbackup.zip.tmp" this gives "abc-smsbackup.zip.bak".
     */
    public static String getExportZipInnerFileName(File exportFile) {
        return new StringBuilder(getExportFileName(exportFile)).append(".bak").toString();
    }
    
    /**
     * Strips the temporary suffix: ".tmp" is cut at the last dot and "-tmp" at the last hyphen, so
     * folder "abc-tmp" becomes "abc"; other names come back unchanged.
     */
    private static String getExportFileName(File exportFile){
    	String innerFilename = exportFile.getName();
        if(innerFilename.endsWith(TMP_FILE_EXPORT_FORMAT)){
        	innerFilename = innerFilename.substring(0,innerFilename.lastIndexOf("."));
        }else if(innerFilename.endsWith(TMP_DIR_EXPORT_FORMAT)){
        	innerFilename = innerFilename.substring(0,innerFilename.lastIndexOf("-"));
        }
		return innerFilename;
    	
    }
    
    /**
     * 获得可用的外部存储空间大小
     * 
     * @return 单位是k
     */
    public static long getAvailableSize() {
        // Blocks times block size is computed in long arithmetic and then divided by 1024: 1000
        // free blocks of 4096 bytes give 4,096,000 / 1024 = 4000 KB.
        File path = Environment.getExternalStorageDirectory(); // 获取SDCard根目录
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024;
    }
    
    /**
     * 检测文件或者文件夹是否存在，如果存在则删除
     * @param context
     * @param backupRootFullPath 要备份的文件目录的全路径
     * @throws FileNotFoundException 
     */
    public static void detectTmpFile(final Context context, final String backupRootFullPath) throws FileNotFoundException {
    	// An empty path only sweeps the backup root. Otherwise the target's temporary twin is
    	// removed first (name plus "-tmp" for a folder, plus ".tmp" for a file, or the target
    	// itself when it already has that suffix), and then its parent folder is swept.
    	File backupRootDir;
    	if(TextUtils.isEmpty(backupRootFullPath)){
    		backupRootDir = getFileRoot(context);
    	} else {
    		File dstFile = new File(backupRootFullPath);
    		if(dstFile.isDirectory()){
    			if(dstFile.getAbsolutePath().endsWith(TMP_DIR_EXPORT_FORMAT)){
    				deleteFile(dstFile);
    			} else {
    				File tmpFile = new File(dstFile.getAbsolutePath() + TMP_DIR_EXPORT_FORMAT);
            		if(tmpFile.exists()){
            			deleteFile(tmpFile);
            		}
    			}
    		} else if(dstFile.isFile()) {
    			if(dstFile.getAbsolutePath().endsWith(TMP_FILE_EXPORT_FORMAT)){
    				deleteFile(dstFile);
    			} else {
    				File tmpFile = new File(dstFile.getAbsolutePath() + TMP_FILE_EXPORT_FORMAT);
    				if(tmpFile.exists()){
            			deleteFile(tmpFile);
            		}
    			}
    		}
    		backupRootDir  = dstFile.getParentFile();
    	}
    	deleteTmpFile(backupRootDir);
    }
    
    /**
     * 删除文件夹下修改时间超过12小时的临时文件
     * @param rootpath
     */
    private static void deleteTmpFile(File rootpath){
    	// A stale -tmp folder passed in is deleted whole; any other folder has only its direct
    	// children ending in .tmp or -tmp checked for age. A single .tmp file passed in is deleted
    	// whatever its age.
    	long currentTime =System.currentTimeMillis();
    	if(rootpath.isDirectory()){
    		if(rootpath.getAbsolutePath().endsWith(TMP_DIR_EXPORT_FORMAT)
    				&& currentTime - rootpath.lastModified() > DELETE_TMP_FILE_DELAY){
    			boolean result = deleteFile(rootpath);
                Log.d("####", "the tmp dir too old, " + rootpath.getAbsolutePath() + " delete " + result);
    		} else {
    			File files[] = rootpath.listFiles();
            	for(File file : files){
            		String path = file.getAbsolutePath();
            		if(path.endsWith(TMP_FILE_EXPORT_FORMAT) && (currentTime - file.lastModified() > DELETE_TMP_FILE_DELAY)){
            			boolean result = file.delete();
                        Log.d("####", "the tmp file too old, " + file.getAbsolutePath() + " delete " + result);
            		} else if(path.endsWith(TMP_DIR_EXPORT_FORMAT) && (currentTime - file.lastModified() > DELETE_TMP_FILE_DELAY)){
            			boolean result = deleteFile(file);
                        Log.d("####", "the tmp dir old, " + file.getAbsolutePath() + " delete " + result);
            		}
            	}
    		}
    	} else if(rootpath.isFile() && rootpath.getAbsolutePath().endsWith(TMP_FILE_EXPORT_FORMAT)){
    		boolean result = rootpath.delete();
            Log.d("####", "the tmp file " + rootpath.getAbsolutePath() + " delete " + result);
    	} 
    }
    
    /**
     * Synchronized on the class, so this method and restoreDataFromSD never run their command
     * batches at the same time; returns whatever the root runner reports.
     */
    public static synchronized boolean backupDataToSD(Context context, String packageName, String destPath)
            throws IOException {
    	return RootUtils.getInstance(context).runRootCommands(buildBackupCommands(context,packageName,destPath));
    }
    
    private static List<String> buildBackupCommands(Context context, String packageName, String destPath)
    {
    	
    	// Builds a script that archives internal data, plus Android/data on external storage when
    	// that folder exists, into <destPath>/<pkg>.tar.gz.
    	String busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
    	String internalRoot = Environment.getDataDirectory().getAbsolutePath();
    	String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    	String internalDataPath = "data/" + packageName;
        String externalDataPath = "Android/data/" + packageName;
        List<String> cmds = new ArrayList<String>();
        // Paths are archived relative to the data and storage roots, so restore can unpack them
        // with -C against those same roots.
        cmds.add("cd "  + shellQuote(internalRoot));
        // lib and cache are left out of the archive; restore later sets lib and cache back to
        // system ownership.
        cmds.add(busyboxPath + " tar cpf " + shellQuote(destPath + "/" + packageName + ".internal.tar")
                + " --exclude "+ shellQuote(internalDataPath + "/lib") +" --exclude "+ shellQuote(internalDataPath + "/cache") +" "+ shellQuote(internalDataPath));
        File  externalDataFile = new File(externalRoot + "/" + externalDataPath);
        if(externalDataFile.exists()){
	        cmds.add("cd "  + shellQuote(externalRoot));
	        cmds.add(busyboxPath + " tar cpf " + shellQuote(destPath + "/" + packageName + ".external.tar")
	                + " --exclude "+ shellQuote(externalDataPath + "/lib") +" --exclude "+ shellQuote(externalDataPath + "/cache") +" "+ shellQuote(externalDataPath));
	        cmds.add("cd "  + shellQuote(destPath));
	        // The two archives are bundled into <pkg>.tar, which is gzipped to <pkg>.tar.gz before
	        // every .tar in destPath is removed, leaving only the compressed bundle.
	        cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + ".tar") + " " + shellQuote(packageName + ".internal.tar")
	                + " " + shellQuote(packageName + ".external.tar"));
        } else {
        	cmds.add("cd "  + shellQuote(destPath));
        	cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + ".tar")
                    + " " + shellQuote(packageName + ".internal.tar") + " ");
        }
        cmds.add(busyboxPath + " gzip " + shellQuote(packageName + ".tar"));
        // The glob is left unquoted so that the shell expands it.
        cmds.add(busyboxPath + " rm -f " + "*.tar");
        cmds.add("id");//以便在获取返回结果的时候能够定位到
        // Each command is followed by an echo of its own text and its exit status $?, printing for
        // instance "cd '/data' result: 0", so the output can be matched to each step.
        List<String> arrays = new ArrayList<String>();
        for(String old: cmds) {
        	arrays.add(old);
        	arrays.add("echo " + shellQuote(old + " result: ") + "$?");
        }
        
        return  arrays;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so "it's" becomes 'it'\''s' and the shell sees one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
    

    public static synchronized boolean restoreDataFromSD(Context context,String packageName, String sourcePath, int uid)
            throws IOException {
        // The app's process is killed first so that it is not running while its files are
        // replaced; any failure there is printed and the restore goes on.
        try {
            killProcess(context, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RootUtils.getInstance(context).runRootCommands(buildRestoreCommands(context,packageName,sourcePath,uid));
    }
    
    private static List<String> buildRestoreCommands(Context context, String packageName, String sourcePath, int uid)
    {
    	// Reverses buildBackupCommands; unlike the backup script, these commands are not followed
    	// by per-step exit-status echoes.
    	String busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
    	String internalRoot = Environment.getDataDirectory().getAbsolutePath();
    	String internalDataPath = internalRoot + "/data/" + packageName;
    	String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    	
    	List<String> cmds = new ArrayList<String>();
        cmds.add("cd "  + shellQuote(sourcePath));
        // gzip -d replaces the .tar.gz with the .tar, so a copy is made first and renamed back
        // afterwards to keep the compressed backup in place.
        cmds.add(busyboxPath + " cp "+ shellQuote(packageName + ".tar.gz") +" "+ shellQuote(packageName + "-tmp.tar.gz") );
        cmds.add(busyboxPath + " gzip -d " + shellQuote(packageName + ".tar.gz"));
        cmds.add(busyboxPath + " mv " + shellQuote(packageName + "-tmp.tar.gz") + " " + shellQuote(packageName + ".tar.gz") + " ");
        cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".tar"));
        // The external and internal archives are unpacked against the same storage and data roots
        // they were made relative to.
        cmds.add(busyboxPath + " tar -xf " + shellQuote(packageName + ".external.tar") + " -C " + shellQuote(externalRoot + "/") );
        cmds.add(busyboxPath + " tar -xpf " + shellQuote(packageName + ".internal.tar") + " -C " + shellQuote(internalRoot + "/") );
        cmds.add("cd "  + shellQuote(internalDataPath));
        // Extracted files get the app's uid as owner and group, and then lib and cache go back to
        // system.
        cmds.add(busyboxPath + " chown -R "+ uid +"." + uid + " .");
        cmds.add(busyboxPath + " chown system.system lib lib/* cache");
        cmds.add("cd "  + shellQuote(sourcePath));
        // Removes the unpacked tars, leaving the .tar.gz that was put back earlier.
        cmds.add("rm -f *.tar");
        cmds.add("id");
        return  cmds;
    }
    

    
	/**
	 *从指定列表中杀死指定的包对应的进程
	 */
	private static synchronized void killProcess(Context mContext, String mPackageName) throws IOException{
		// Kills only the first running process whose name equals the package, with kill -9 as
		// root; when the package has no running process, nothing is run.
		ActivityManager aManager = (ActivityManager) mContext.getSystemService(Context. ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = aManager.getRunningAppProcesses( );
		if (runningProcess != null) {
			for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
				if (app.processName.equals(mPackageName)) {
					RootUtils.getInstance(mContext).runRootCommand("kill -9 "+ app.pid);
					break;
				}
			}
		}
	}
    
    
}
