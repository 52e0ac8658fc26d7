/*
 * Checks that the app holds a license bound to this device's IMEI, and fetches one over the
 * network when no local copy exists. verifyLicense looks for a .lic file in the app's files
 * directory. If the file is there, it Base64-decodes and RSA-decrypts it with the caller's public
 * key, then reports true when the text contains the IMEI. If not, NetworkUtils fetches a JSON
 * reply, its license field is written to that file, and verifyLicense runs again without progress
 * UI. The static progress and mHandler fields are shared across calls and drive the optional
 * dialogs.
 */
package com.lenovo.leos.license;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class License {
    public static final String TAG = "LIC";
    /**
     * Shared dialog, created only by handler message 4; messages 1, 2 and 3 show or dismiss it
     * after a null check.
     */
    public static ProgressDialog progress;
    /**
     * Kept across calls: replaced by the dialog handler when isPro is true, otherwise left as it
     * is, or set to a plain Handler if still null.
     */
    public static Handler mHandler;
    public static final String KEY_ALGORITHM = "RSA";

    /**
     * Receives the verification outcome; every call in this class passes an empty string as msg.
     */
    public interface VerifyCallback {
        void onResult(boolean isSuccess, String msg);
    }

    /**
     * 校验版权
     * 注意:如果需要显示进度提示，请在UI主线程中调用本接口
     *
     * @param context       包含Activiyt实例的Context
     * @param key           校验使用的认证密钥
     * @param packageName   应用包名
     * @param versionCode   应用版本
     * @param isPro         是否需要显示加载进度
     * @param verifyCallback 校验结果返回
     */
    public static void verifyLicense(final Context context, String key, final String packageName, final int versionCode,
            final boolean isPro, final VerifyCallback verifyCallback) {
        // Locale tag such as zh-CN. Only an exact match with zh-CN selects the Chinese dialog
        // texts, so zh-TW or en-US get English.
        final String language = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        if (isPro){
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Message codes: 1 shows the progress dialog, 2 dismisses it and shows a
                    // failure alert, 3 dismisses it and shows a success alert, and 4 builds the
                    // dialog without showing it.
                    switch (msg.what) {
                        case 1:
                            if (progress != null) {
                                progress.show();
                            }
                            break;
                        case 2:
                            if (progress != null) {
                                progress.dismiss();
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle(
                                            TextUtils.equals("zh-CN", language) ? "验证结果"
                                                    : "Verification Results")
                                    .setMessage(
                                            TextUtils.equals("zh-CN", language) ? "验证失败"
                                                    : "Error!")
                                    .setPositiveButton(
                                            TextUtils.equals("zh-CN", language) ? "确定" : "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).create().show();

                            break;
                        case 3:
                            if (progress != null) {
                                progress.dismiss();
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle(
                                            TextUtils.equals("zh-CN", language) ? "验证结果"
                                                    : "Verification Results")
                                    .setMessage(
                                            TextUtils.equals("zh-CN", language) ? "验证成功"
                                                    : "Success!")
                                    .setPositiveButton(
                                            TextUtils.equals("zh-CN", language) ? "确定" : "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).create().show();
                            break;
                        case 4:
                            progress = new ProgressDialog(context);
                            String msg1 = TextUtils.equals("zh-CN", language) ? "正在验证包安装信息......"
                                    : "Validation package installation information......";
                            progress.setMessage(msg1);
                            progress.setTitle("");
                            progress.setIndeterminate(true);
                            progress.setCancelable(false);
                            break;
                        default:
                            break;
                    }
                }
            };
            // Message 4 is queued before any other send, so on this looper the dialog exists
            // before a later 1, 2 or 3 is handled.
            mHandler.sendEmptyMessage(4);
        }
        // A plain Handler has no handleMessage override, so the sends below then have no visible
        // effect. Creating it needs a Looper on the calling thread.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        Log.i(TAG, key);
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cased before the substring test further down, so the license text must hold the
        // IMEI in upper case to match.
        final String imei = tm.getDeviceId().toUpperCase();
        Log.i(TAG, context.getPackageName() + "----imei=" + imei);
        if (context.getPackageName() == null) {
            mHandler.sendEmptyMessage(2);
            verifyCallback.onResult(false, "");
        }

        // License path: package a.b.c gives filesDir/a_b_c.lic. The download branch writes to the
        // same name.
        File file = new File(context.getFilesDir().getAbsolutePath() + "/"
                + context.getPackageName().replace(".", "_") + ".lic");
        Log.i(TAG, "There have *.lic = " + file.exists());
        StringBuffer sb = null;
        if (file.exists()) {
            Log.i(TAG, "in");
            if (isPro) {
                mHandler.sendEmptyMessage(1);
            }
            FileReader r;
            try {
                r = new FileReader(file);
                BufferedReader br = new BufferedReader(r);
                String s = null;
                sb = new StringBuffer();
                // Lines are joined without separators, so Base64 text stored over several lines
                // decodes as one block.
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                }
                // Decrypting with the public key recovers text that was RSA-encrypted with the
                // matching private key. Bad Base64 or a mismatched key throws into the catch
                // below.
                byte[] k = decryptByPublicKey(Base64.decode(sb.toString().getBytes(),
                        Base64.DEFAULT), key);
                String license = new String(k, 0, k.length);
                Log.i(TAG, "license-----phone------->" + license);
                // The check passes when the IMEI appears anywhere in the decrypted text. The
                // result dialog waits 1000 ms, while the callback fires at once.
                if (license.contains(imei)) {
                    mHandler.sendEmptyMessageDelayed(3, 1000);
                    verifyCallback.onResult(true, "");
                } else {
                    mHandler.sendEmptyMessageDelayed(2, 1000);
                    verifyCallback.onResult(false, "");
                }
            } catch (Exception e) {
                // Any read, decode or decrypt error reports false to the callback without posting
                // a handler message.
                e.printStackTrace();
                verifyCallback.onResult(false, "");
            }
        } else {
            // No local license, so the request goes out with the package name, the version code as
            // text and the fixed arguments "0" and "2". The reply comes back through the callbacks
            // below.
            NetworkUtils.checkInstallPermissionP(context, packageName, String.valueOf(versionCode), "0", "2",
                    new NetworkUtils.INetworkResult() {
                @Override
                public void onError(String data) {
                    mHandler.sendEmptyMessageDelayed(2, 1000);
                    return;
                }

                @Override
                public void onSuccess(String data) {
                    mHandler.sendEmptyMessage(1);
                    String license = "";
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // On a JSON error, license stays empty and the empty string is still
                        // written to the file below.
                        license = jsonObject.getString("license");
                    } catch (JSONException e1) {
                        mHandler.sendEmptyMessage(2);
                        e1.printStackTrace();
                    }

                    File f;
                    FileOutputStream fos;
                    try {
                        String path = context.getFilesDir().getAbsolutePath() + "/";
                        f = new File(path + context.getPackageName().replace(".", "_") + ".lic");
                        // Creates the files directory and an empty file when the file is missing.
                        // FileOutputStream creates a missing file itself but fails if its
                        // directory is absent.
                        if (!f.exists()) {
                            f = new File(path);
                            f.mkdirs();
                            f = new File(path + context.getPackageName().replace(".", "_") + ".lic");
                            f.createNewFile();
                        }
                        fos = new FileOutputStream(f);
                        fos.write(license.getBytes());
                        fos.flush();
                        fos.close();
                        // Re-runs the check with isPro false, now reading the file just written.
                        // If the first call was a pro call, mHandler still holds the dialog
                        // handler, so the result alerts still appear.
                        verifyLicense(context, key, packageName, versionCode, false, verifyCallback);
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(2);
                        e.printStackTrace();
                        return;
                    }
                }
            });
            // Reported right after the request is sent, before any reply. The download path's real
            // outcome arrives later through the recursive call's callback.
            verifyCallback.onResult(false, "");
        }
    }

    /**
     * 查询包ID
     */
    public static String findId(final Context context, String pkgName) {
        // Queries the provider for rows whose pkgname equals pkgName and returns the appid column
        // of the first row. It returns null when there is no cursor, the cursor is empty or
        // anything throws. The name is concatenated into the selection inside double quotes.
        Log.i(TAG, "findid-------pkgName" + pkgName);
        String license1 = null;
        String s = "(pkgname=\"" + pkgName + "\")";
        try {
            ContentResolver cr = context
                    .getContentResolver();
            Cursor c = cr.query(
                    Uri.parse("content://com.lenovo.provider.appstore.appinfo1/lcainfo"),
                    null, s, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int i = c.getColumnIndex("appid");
                license1 = c.getString(i);
            }
            Log.i(TAG, "license----" + license1);
        } catch (Exception e) {
            Log.i(TAG, "error");
            return null;
        }
        return license1;
    }

    /**
     * 公钥解密
     *
     * @param encryptedData 已加密数据
     * @param publicKey     公钥(BASE64编码)
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, String publicKey)
            throws Exception {
        // The Base64 key must be an X.509 SubjectPublicKeyInfo encoding of an RSA public key.
        byte[] keyBytes = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key publicK = keyFactory.generatePublic(x509KeySpec);
        // "RSA" without a mode or padding leaves both to the provider's default. The single
        // doFinal call means the input must be exactly one RSA block for that key size.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, publicK);
        byte[] decryptedData = cipher.doFinal(encryptedData);
        return decryptedData;
    }

}
