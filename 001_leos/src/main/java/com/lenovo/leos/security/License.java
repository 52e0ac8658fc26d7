/*
 * Checks whether this device is licensed by decrypting a license file with an RSA public key and
 * looking for the device ID in the result, and separately looks up an app ID in a content
 * provider. verifyLicense reads the file, decodes it from Base64 and passes it to
 * decryptByPublicKey together with the caller's key string. findId is independent of the other two
 * methods and shares no state with them. All three methods are static and stateless.
 */
package com.lenovo.leos.security;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class License {

    public static final String KEY_ALGORITHM = "RSA";
    public static final String TAG = "LIC";
    /**
     * The license argument is the Base64 public key, not the license text. The result is true only
     * when the file exists, decrypts, and its text contains the upper-cased device ID. A missing
     * file or any exception yields false.
     */
    public static boolean verifyLicense(Context context,String license){
        boolean flag = false;
        Log.i(TAG,license);
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        //验证License
        String imei = tm.getDeviceId().toUpperCase();
        Log.i(TAG,context.getPackageName()+"----imei="+imei);
        // The file name comes from the caller's package name with dots replaced by underscores, so
        // package a.b.c maps to a_b_c.lic in the fixed app's files directory.
        File file = new File("/data/data/"+"com.lenovo.leos.appstore"+"/files/"+context.getPackageName().replace(".", "_")+".lic");
        Log.i(TAG,"There have *.lic = "+file.exists());
        StringBuffer sb = new StringBuffer();
        if(file.exists()){
            Log.i(TAG,"in");
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String temp = null;
                // readLine strips line breaks, so wrapped Base64 lines are joined into one
                // continuous string before decoding.
                while((temp=br.readLine())!=null){
                    sb.append(temp);
                }
                byte[] decrypted = decryptByPublicKey(Base64.decode(sb.toString().getBytes(),Base64.DEFAULT),license);
                String content = new String(decrypted,0,decrypted.length);
                Log.i(TAG,"license-----phone------->"+content);
                // This is a substring test, so the decrypted content may hold several IDs or
                // surrounding text and still match.
                if(content.contains(imei)){
                    flag = true;
                }else{
                    flag = false;
                }
                return flag;
            } catch (Exception e) {
                e.printStackTrace();
                return flag;
            }
        }
        return flag;
    }
    
    /**
     * Returns the appid column of the first row whose pkgname equals pkg. The result is null when
     * the cursor is null, has no rows, or the query throws.
     */
    public static String findId(Context context , String pkg){
        Log.i(TAG,"findid-------pkgName"+pkg);
        String license = null;
        String where = "(pkgname=\""+pkg+"\")";
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(Uri.parse("content://com.lenovo.provider.appstore.appinfo/apps"),
                    null,where,null, null);
            if(c!=null&&c.getCount()>0){
                c.moveToFirst();
                int LicenIndex = c.getColumnIndex("appid");
                license = c.getString(LicenIndex);
            }
            Log.i(TAG,"license----"+license);
        } catch (Exception e) {
            Log.i(TAG,"error");
            return null;
        }
        
        return license;
    }
    
    /**
     * The key must be a Base64 X.509 SubjectPublicKeyInfo. The cipher is obtained by algorithm
     * name only, so the provider's default mode and padding apply, and data longer than one RSA
     * block makes doFinal throw.
     */
    public static byte[] decryptByPublicKey(byte[] data, String key)
            throws Exception {
        byte[] keyBytes = Base64.decode(key.getBytes(),Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        Key publicKey = keyFactory.generatePublic(x509KeySpec);

        // 对数据解密
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        return cipher.doFinal(data);
    }
}
