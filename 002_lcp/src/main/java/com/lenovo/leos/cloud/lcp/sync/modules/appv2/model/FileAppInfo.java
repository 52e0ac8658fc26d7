/*
 * Finds an app's APK file on disk and reads its package information from that file. Construction
 * runs init right after the parent constructor. init must set base before listing the directory,
 * because accept, used as the directory filter, matches file names against it. Size and checksum
 * then come from the matched file. Construction fails with an IOException when no file matches.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileAppInfo extends LocalAppInfo implements FileFilter {

    private static final String TAG = "FileAppInfo";

    private static final Pattern APK_NAME_REG = Pattern.compile("([a-zA-Z0-9_\\.]+)");

    private File file;

    private String base;

    public FileAppInfo(Context context, ApplicationInfo ai) throws IOException {
        super(context, ai);
        init(context);
    }

    /**
     * The base name is the leading run of letters, digits, underscores and dots in the APK file
     * name. For example, "com.foo-1.apk" gives "com.foo". The first file in the same directory
     * whose name starts with this base, not followed by another such character, is taken.
     */
    void init(Context context) throws IOException {
        File apk = new File(mAppInfo.publicSourceDir);
        File dir = apk.getParentFile();
        Matcher matcher = APK_NAME_REG.matcher(apk.getName());
        if (matcher.find() && matcher.groupCount() > 0) {
            base = matcher.group(1);
        }
        Log.d(TAG, "Found file name = " + base);
        // listFiles returns files in no fixed order, so when several files match, which one is
        // taken is not fixed.
        File[] files = dir.listFiles(this);
        if (files != null && files.length > 0) {
            file = files[0];
            PackageManager pm = context.getPackageManager();
            // The archive's application info replaces mAppInfo only when the file can be parsed;
            // otherwise the one passed in is kept.
            packageInfo = pm
                    .getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                mAppInfo = packageInfo.applicationInfo;
            }
            // size is taken from the publicSourceDir file, while getSize reads the matched file.
            if (apk.exists()) {
                size = apk.length();
            }
        } else {
            throw new IOException("Not found " + base + " apk file!");
        }
    }

    @Override
    public boolean accept(File f) {
        String name = f.getName();
        if (name != null && name.startsWith(base) && (name.length() == base.length()
                || !APK_NAME_REG.matcher(name.substring(base.length(), base.length() + 1))
                        .matches())) {
            return true;
        }
        return false;
    }

    @Override
    public long getSize() {
        return file.length();
    }

    /**
     * Returns "ERROR" instead of throwing when the checksum cannot be computed.
     */
    @Override
    public String getChecksum() {
        try {
            return doChecksum(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    @Override
    public File asFile() {
        return file;
    }

}
