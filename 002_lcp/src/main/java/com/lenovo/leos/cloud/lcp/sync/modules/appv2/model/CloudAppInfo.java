/*
 * Describes an app held in the cloud, built from a server JSON object by fromJson or from a Parcel
 * by CREATOR. Size, version code, version name and checksum come from the current Version, with 0
 * or empty defaults when it is absent. versions holds the other versions, which getLastVersion
 * searches. Name, package name, icon URL and icon live in fields here that shadow those in
 * AppInfo. The getters here read these fields, while base setters such as setPackageName and
 * setIconUrl write the base ones.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.HttpResult;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfo extends AppInfo {

    private static final String TAG = "CloudAppInfo";

    private String appname;

    private String packageName;

    private String iconUrl;

    private String dataurl;

    private Drawable icon;

    private Version version;

    /** 其他版本 */
    private List<Version> versions;

    @Override
    public void setName(String name) {
        this.appname = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Drawable getIcon() {
        return this.icon;
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public String getIconUrl() {
        return this.iconUrl;
    }

    public String getDataurl() {
        return dataurl;
    }

    public void setDataurl(String dataurl) {
        this.dataurl = dataurl;
    }

    /**
     * The field order here must match createFromParcel exactly. getAppDataSize turns a missing
     * size into 0, so the unboxed writeLong always gets a value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getPackageName());
        dest.writeString(iconUrl);
        dest.writeString(dataurl);
        dest.writeLong(getAppDataSize());
        dest.writeSerializable(appStatus);
        dest.writeParcelable(version, flags);
        dest.writeList(versions);
    }

    public static final Parcelable.Creator<CloudAppInfo> CREATOR = new Parcelable.Creator<CloudAppInfo>() {

        @Override
        public CloudAppInfo[] newArray(int size) {
            return new CloudAppInfo[size];
        }

        // Reads fields back in the order writeToParcel wrote them. The Version class loader is
        // used for the single version and for the list. versions is a fresh ArrayList filled from
        // the parcel.
        @Override
        public CloudAppInfo createFromParcel(Parcel source) {
            CloudAppInfo info = new CloudAppInfo();
            info.appname = source.readString();
            info.packageName = source.readString();
            info.iconUrl = source.readString();
            info.dataurl = source.readString();
            info.appDataSize = source.readLong();
            info.appStatus = (AppStatus) source.readSerializable();
            ClassLoader loader = Version.class.getClassLoader();
            info.version = source.readParcelable(loader);
            info.versions = new ArrayList<Version>();
            source.readList(info.versions, loader);
            return info;
        }
    };

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Looks for the newest matching version, but only when versions has more than one entry. Each
     * entry with getMatch() of 0 is checked against the best so far, which starts as the current
     * version. An entry wins if its Version.toVersionNumber of the name is higher, or equal with a
     * later getTime. For example, with the current version at number 10 and two matching entries
     * at 12, the one with the later time wins. If nothing beats the current version, the current
     * version is returned.
     */
    public Version getLastVersion() {
    	Version thenew = null;
    	if(versions != null) {
    		if(versions.size() > 1) {
    			long max = Version.toVersionNumber(version.getVersionName());
    			long time = version.getTime();
    			for (int i = 0; i < versions.size(); i++) {
    				Version v = versions.get(i);
    				long code = Version.toVersionNumber(v.getVersionName());
    				if(v.getMatch() == 0){
    					if(max < code){
    						thenew = v;
    						max = code;
    						time = v.getTime();
    					}else if(max == code){
    						if(time < v.getTime()){
    							thenew = v;
    							max = code;
    							time = v.getTime();
    						}
    					}
    				}
    			}
    		}
    	}
    	if(thenew == null){
    		thenew = version;
    	}
		return thenew;
	}

    @Override
    public String getName() {
        return appname;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public long getSize() {
        return version != null ? version.getSize() : 0;
    }

    @Deprecated
    public void loadIcon(ImageView image, Context context) {
        Log.w(TAG, "loadIcon deprecated,use NewIconCache.asyncLoad()");
    }

    @Override
    public int getVersionCode() {
        return version != null ? version.getVersionCode() : 0;
    }

    @Override
    public String getVersionName() {
        return version != null ? version.getVersionName() : "";
    }

    public String getChecksum() {
        return version != null ? version.getMd5() : "";
    }

    public List<Version> getVersions() {
        return versions;
    }

    /**
     * Uses the long keys package_name, version_code, version_name and checksum, not the short keys
     * that fromJson reads.
     */
    @Override
    public JSONObject asJson() {
        JSONObject bean = new JSONObject();
        try {
            bean.put("package_name", getPackageName());
            bean.put("version_code", getVersionCode());
            bean.put("version_name", getVersionName());
            bean.put("checksum", getChecksum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Reads package name, icon URL, app name, data URL and data size from the keys pn, icon, an,
     * dataurl and datasize, with empty or zero defaults. The current version is built from the
     * same object.
     */
    public static CloudAppInfo fromJson(JSONObject json) throws JSONException {
        CloudAppInfo cai = new CloudAppInfo();
        cai.packageName = HttpResult.getString(json, "pn", "");
        cai.iconUrl = HttpResult.getString(json, "icon", "");
        cai.appname = HttpResult.getString(json, "an", "");
        cai.version = Version.fromJson(json);
        cai.dataurl = HttpResult.getString(json, "dataurl", "");
        cai.appDataSize = HttpResult.getLong(json, "datasize", 0L);
        return cai;
    }
    
    /**
     * Returns the MD5 of the installed package's public key as encoded by ByteArrayUtil.base16, or
     * null if any step throws.
     */
    public String getPKMD5(Context context) {
        try {
            String pk = SignatureUtil.getAPKPublicKey(context, getPackageName());
            return parseToMD5(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Returns an empty string when no MD5 digest is available. The input is turned into bytes with
     * the platform default charset.
     */
    private String parseToMD5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        md5.update(str.getBytes());
        return ByteArrayUtil.base16(md5.digest());
    }

    @Override
    public String toString() {
        return "CloudAppInfo [versions=" + versions + ", version=" + version
                + ", packageName=" + packageName + ", iconUrl=" + iconUrl
                + ", appname=" + appname + ", icon=" + icon + ", dataurl="
                + dataurl + "]";
    }


}
