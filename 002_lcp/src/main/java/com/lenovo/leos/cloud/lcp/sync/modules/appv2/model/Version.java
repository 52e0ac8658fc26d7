package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.HttpResult;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes one version of an application, built locally or parsed from a server JSON response,
 * and ordered by its version name.
 */
public class Version implements Parcelable {
	public int versionCode;
	private String versionName;
	private long size;
	private String url;
	private String md5;

	private long time;
	
	private boolean backup;
	
	public int getMatch() {
		return match;
	}
	
	public void setMatch(int match) {
		this.match = match;
	}

	private int match;
	
	public static final int MATCH_OK = 0;
	public static final int MATCH_OSVERSION_NO_RIGHT = 1;  //版本不匹配
	public static final int MATCH_SCREEN_FAIL = 2;
	

	public static class VersionComparator implements Comparator<Version>,
			Serializable {

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 7363365752244311173L;

		@Override
		public int compare(Version lhs, Version rhs) {
			// Null sorts after any real version, so with this comparator null entries end up last.
			if (lhs == null && rhs == null) { // both null count as the same version
				return 0;
			} else if (rhs == null) // rhs is older.
				return -1;
			else if (lhs == null) // lhs is older.
				return 1;

			// Relies on Object identity unless equals is overridden, so two distinct objects with
			// the same fields still fall through to name comparison.
			if (lhs.equals(rhs)) { // normal same version.
				return 0;
			}

			final Long v1 = Version.toVersionNumber(lhs.getVersionName());
			final Long v2 = Version.toVersionNumber(rhs.getVersionName());

			return v1.compareTo(v2);
		}
	}

	/**
	 * Matches a leading number followed by at most two dotted parts of 1 to 3 digits each. Longer
	 * parts match only partly, so "1.2345" yields "1.234".
	 */
	public static final Pattern VERSION = Pattern
			.compile("([0-9]+)(\\.[0-9]{1,3}){0,2}");

	/**
	 * Gets the version number.
	 * 
	 * @param version
	 *            the version, expected format: major[.minor[.patch]]
	 * @return the version number, or -1 if it cannot be parsed
	 */
	public static long toVersionNumber(final String version) {
		// Names starting with "@" are treated as unparseable and return -1.
		if (TextUtils.isEmpty(version) || version.startsWith("@")) {
			return -1;
		}

		final Matcher matcher = VERSION.matcher(version);
		// find searches anywhere in the string, so "v2.1-beta" parses as "2.1".
		if (matcher.find()) {
			final String group = matcher.group();
			if (group != null) {
				final String[] ss = group.split("\\.");
				// Worked example: "2.10.3" becomes 2*1000000 + 10*1000 + 3 = 2010003. Minor and
				// patch are at most 999, so they cannot spill into the next part.
				if (ss.length > 0) {
					// A major part too large for an int makes Integer.valueOf throw
					// NumberFormatException.
					final long major = (ss.length > 0) ? Integer
							.valueOf(ss[0]) : 0;
					final long minor = (ss.length > 1) ? Integer
							.valueOf(ss[1]) : 0;
					final long patch = (ss.length > 2) ? Integer
							.valueOf(ss[2]) : 0;

					return (long) (major * Math.pow(1000, 2) + minor * 1000 + patch);
				}
			}
		}

		return -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match createFromParcel. time is not written, so it reads back as 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		dest.writeLong(size);
		dest.writeString(url);
		dest.writeString(md5);
		dest.writeInt(match);
		dest.writeByte((byte)(backup ? 1 : 0));
	}

	public static Version fromJson(JSONObject json) throws JSONException {
		final Version version = new Version();

		// backup is only set when present; every other field falls back to the default given to
		// HttpResult.
		if (json.has("backup")) version.setBackup(json.getBoolean("backup"));
		version.setMd5(HttpResult.getString(json, "checksum", ""));
		version.setSize(HttpResult.getLong(json, "size", 0L));
		version.setTime(HttpResult.getLong(json, "time", 0L));
		version.setMatch(HttpResult.getInt(json, "match", 0));
		version.setUrl(HttpResult.getString(json, "url", ""));
		version.setVersionCode(HttpResult.getInt(json, "vc", 0));
		version.setVersionName(HttpResult.getString(json, "vn", ""));

		return version;
	}

	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}

		@Override
		public Version createFromParcel(Parcel source) {
			final Version v = new Version();
			v.setVersionCode(source.readInt());
			v.setVersionName(source.readString());
			v.setSize(source.readLong());
			v.setUrl(source.readString());
			v.setMd5(source.readString());
			v.setMatch(source.readInt());
			v.setBackup(source.readByte() == 1);

			return v;
		}
	};

	/**
	 * Gets the version code.
	 * 
	 * @return the version code
	 */
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Sets the version code.
	 * 
	 * @param versionCode
	 *            the new version code
	 */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * Gets the version name.
	 * 
	 * @return the version name
	 */
	public String getVersionName() {
		return versionName;
	}

	/**
	 * Sets the version name.
	 * 
	 * @param versionName
	 *            the new version name
	 */
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * Gets the size.
	 * 
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Sets the size.
	 * 
	 * @param size
	 *            the new size
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets the md5.
	 * 
	 * @return the md5
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * Sets the md5.
	 * 
	 * @param md5
	 *            the new md5
	 */
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
