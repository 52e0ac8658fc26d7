/*
 * Turns an app's signing certificates into one comparable key string, taken from either an
 * installed package name or an APK file. Signatures come from PackageManager, and each one is
 * parsed as an X.509 certificate. Its RSA modulus or DSA Y value is written in decimal, and the
 * strings are sorted and joined, so signer order does not matter. checkSignature then compares a
 * stored key with one built this way. The PackageManager and CertificateFactory are kept in static
 * fields after first use.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public final class SignatureUtil {
    private SignatureUtil() {
    }

    /**
     * Taken from the first Context passed in and reused for every later call.
     */
    private static PackageManager mPackageManager;
    private static CertificateFactory mCertFactory;

    public static String getAPKPublicKey(Context context, String packageName) throws CertificateException {
        Signature[] signs = getSignatures(context, packageName);
        return findPublicKeyFromCert(signs);
    }

    public static String getAPKPublicKey(Context context, File apk) throws PackageManager.NameNotFoundException,
            CertificateException {
        Signature[] signs = getSignatures(context, apk);
        return findPublicKeyFromCert(signs);
    }

    /**
     * No signatures, which includes a package that could not be found, gives the empty string.
     */
    private static String findPublicKeyFromCert(Signature[] signs) throws CertificateException {
        if (signs != null && signs.length >= 1) {
            String[] keyArr = new String[signs.length];
            for (int i = 0; i < signs.length; i++) {
                keyArr[i] = findPublicKeyFromCert(signs[i]);
            }
            return appendKey(keyArr);
        } else {
            return "";
        }
    }

    /**
     * A key type other than RSA or DSA gives the empty string for that signer.
     */
    private static String findPublicKeyFromCert(Signature sign) throws CertificateException {
        String keyStr = "";
        X509Certificate cert = generateCertificate(sign);
        PublicKey publicKey = cert.getPublicKey();
        if (publicKey instanceof RSAPublicKey) {
            keyStr = ((RSAPublicKey) publicKey).getModulus().toString();
        }
        if (publicKey instanceof DSAPublicKey) {
            keyStr = ((DSAPublicKey) publicKey).getY().toString();
        }
        return keyStr;
    }

    private static String appendKey(String[] keyArr) {
        StringBuffer keys = new StringBuffer("");
        // Sorting makes the result independent of signature order: {"9","1"} and {"1","9"} both
        // give "19".
        Arrays.sort(keyArr);
        for (int i = 0; i < keyArr.length; i++) {
            keys.append(keyArr[i]);
        }
        return keys.toString();
    }

    private static CertificateFactory getCertFactory() throws CertificateException {
        if (mCertFactory == null) {
            mCertFactory = CertificateFactory.getInstance("X.509");
        }
        return mCertFactory;
    }

    private static PackageManager getPackageManager(Context context) {
        if (mPackageManager == null) {
            mPackageManager = context.getPackageManager();
        }
        return mPackageManager;
    }

    private static X509Certificate generateCertificate(Signature sign) throws CertificateException {
        return (X509Certificate) getCertFactory().generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
    }

    /**
     * Lookup errors are printed and swallowed, which gives null signatures.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo info = null;
        try {
            info = getPackageManager(context).getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return findSignatures(info);
    }

    private static Signature[] getSignatures(Context context, File apk) throws PackageManager.NameNotFoundException {
        // getPackageArchiveInfo returns null for a file it cannot parse, and that null is passed
        // on as null signatures.
        PackageInfo info = getPackageManager(context).getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNATURES);
        return findSignatures(info);
    }

    private static Signature[] findSignatures(PackageInfo info) {
        if (info == null) {
            return null;
        } else {
            return info.signatures;
        }
    }

    /**
     * An empty local key accepts any APK. Otherwise an empty APK key fails, and two non-empty keys
     * must be equal.
     */
    public static boolean checkSignature(String localKey, String apkKey) {
        if (TextUtils.isEmpty(localKey)) {
            return true;
        } else if (TextUtils.isEmpty(apkKey)) {
            return false;
        } else {
            if (localKey.equals(apkKey)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
