package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands an apk to the system installer by a content Uri: from API 24 on a file Uri may not leave
 * the app.
 * Not exported: the installer reads only the Uri that the install intent grants it.
 */
public class ApkProvider extends ContentProvider {

    /** The Uri that the system installer reads the apk by: a file Uri below API 24, which knows no other. */
    public static Uri getUri(Context context, File apk) {
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(apk);
        }
        try {
            String authority = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, ApkProvider.class), 0).authority;
            return new Uri.Builder().scheme("content").authority(authority).path(apk.getPath()).build();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("ApkProvider is not in the manifest", e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
