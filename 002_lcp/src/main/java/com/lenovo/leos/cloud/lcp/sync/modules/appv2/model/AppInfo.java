/*
 * Holds the shared state of one app entry in the app backup lists: package, version, size, icon,
 * selection, progress, status and data backup time. Subclasses supply the version code and the
 * JSON form. equals and hashCode both rest on the package name plus that version code, so entries
 * of different subclasses can be equal. Selection only changes while the entry is selectable. The
 * display version string is computed once, on first request, and then cached.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public abstract class AppInfo implements Parcelable {

    public static final String TAG = "SelectableAppInfo";

    protected String packageName;

    protected int id;

    protected String name;

    protected boolean selected;

    protected long size;

    protected Drawable icon;

    protected String versionName;

    protected ApplicationInfo appInfo;

    protected boolean installing = false;

    protected Long appDataSize;

    protected String iconUrl;
    
    protected boolean isSelectable = true;
    
    protected int currentProgress;
    
    protected boolean isProgressing;
    
    protected AppStatus appStatus;
    
    /**
     * Cache for getAppVersion; once it is set, by that method or by the setter, it is returned
     * without looking at versionName again.
     */
    protected String formatVersionName;
    
    protected String versionAndSize;
    
    /**
     * Holds the date already reformatted by setDataBackupTime, not the raw input string.
     */
    protected String dataBackupTime;
    
    protected int index;

    public boolean isInstalling() {
        return installing;
    }

    public void setInstalling(boolean installing) {
        this.installing = installing;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFormatVersionName() {
    	return formatVersionName;
    }
    public void setFormatVersionName(String formatVersionName) {
    	this.formatVersionName = formatVersionName;
    }

    /** 获得版本名称和大小的组合 */
    public String getVersionAndSize() {
        return versionAndSize;
    }
    public void setVersionAndSize(String versionAndSize) {
        this.versionAndSize = versionAndSize;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIconUrl(String iconUrl) {
    	this.iconUrl = iconUrl;
    }
    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public abstract int getVersionCode();

    public abstract JSONObject asJson();

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean isSelectable) {
        this.isSelectable = isSelectable;
    }

    
    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public boolean isProgressing() {
        return isProgressing;
    }

    public void setProgressing(boolean isProgressing) {
        this.isProgressing = isProgressing;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public Long getAppDataSize() {
        // A missing data size reads as 0, so callers can unbox the result without a null check.
        return appDataSize == null ? 0l : appDataSize;
    }

    public void setAppDataSize(Long size) {
        this.appDataSize = size;
    }

    public void setAppStatus(AppStatus appStatus) {
        this.appStatus = appStatus;
    }

    /**
     * Compares by package name, where two nulls match, and by getVersionCode. The check is against
     * AppInfo and not the exact class, so a cloud entry and a local entry with the same package
     * and version code are equal.
     */
    public @Override
    boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AppInfo))
            return false;
        AppInfo other = (AppInfo) obj;
        if (this.getPackageName() == null) {
            if (other.getPackageName() != null)
                return false;
        } else if (!this.getPackageName().equals(other.getPackageName()))
            return false;
        if (this.getVersionCode() != other.getVersionCode())
            return false;
        return true;
    }

    public double getMBSize() {
        return LocalAppUtils.getMBSize(getSize());
    }
    

    
    public void setIndex(int index) {
        this.index = index;
    }
    public int getIndex() {
        return index;
    }
    public String getDataBackupTime() {
        return dataBackupTime;
    }
    
    /**
     * The only way to reset the time to null, since setDataBackupTime ignores null input.
     */
    public void clearDataBackupTime() {
        dataBackupTime = null;
    }
    /**
     * Parses the input as year-month-day hour:minute:second and keeps only the day, rewritten in
     * the yyyy年MM月dd日 pattern. On null input or a parse failure the field keeps its previous
     * value; the failure is only logged.
     */
    public void setDataBackupTime(String dataBackupTime) {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd1 = new SimpleDateFormat("yyyy年MM月dd日");
        try {
            if (dataBackupTime != null) {
                this.dataBackupTime = sd1.format(sd.parse(dataBackupTime));
            }
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        }
    }
    
    public synchronized String getAppVersion() {
    	String ver = getVersionName();
    	if (!TextUtils.isEmpty(ver)) {
    		if (formatVersionName == null) {
	    		String[] itms = ver.split("\\.");
	    		formatVersionName = itms.length < 4 ? ver : itms[0] + "." + itms[1] + "." + itms[2] + "...";
    		}
    		return formatVersionName;
    	}
		return "";
    }
    
    /**
     * Ignored while the entry is not selectable, so an unselectable entry keeps whatever selection
     * it had before setSelectable(false).
     */
    public void setSelected(boolean selected) {
        if (isSelectable) {
            this.selected = selected;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean getSelected() {
        return selected;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }
    
    public String getIconUrl() {
    	return iconUrl;
    }
    
    /**
     * Hashes what equals compares, the package name and the version code, so equal entries hash
     * alike and a change of selection or progress leaves the hash as it is.
     */
    public @Override
    int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((getPackageName() == null) ? 0 : getPackageName().hashCode());
        result = prime * result + getVersionCode();
        return result;
    }
    
}
