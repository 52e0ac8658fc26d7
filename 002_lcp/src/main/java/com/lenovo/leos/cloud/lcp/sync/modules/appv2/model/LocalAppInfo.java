/*
 * Wraps one Android application, either from an ApplicationInfo or from an APK file on disk, and
 * derives the identity the sync code compares: package name, version code and an MD5 of the
 * signing public key, plus the APK's size and Adler-32 checksum. Constructors fill in the label,
 * PackageInfo and key MD5 once. For the ApplicationInfo path, the key MD5 is memoized per package
 * name in a static table that every instance shares. Size, checksum and version values are read
 * from the APK path and PackageInfo on each request. Instances cross component boundaries as
 * Parcelables, so the write and read orders must stay in step.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.PublicKeyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAppInfo extends AppInfo implements Parcelable {
	protected ApplicationInfo mAppInfo;
	protected PackageInfo packageInfo;
	protected Resources res;
	private String name;
	private Drawable icon;
	private String packageMd5;
	/**
	 * Process-wide cache from package name to key MD5, read and filled only by findPackageMd5.
	 * Entries are never removed, so a package keeps its first computed value for the life of the
	 * process.
	 */
	private static Map<String, String> appMd5Map = new Hashtable<String, String>();
	/**
	 * Never computed here; it is set only through the setter, the copy constructor or a parcel.
	 */
	private String dataDir;

	/** The PACKAGE_NAME. */
	public static final String PACKAGE_NAME = "pn";

	/** The VERSION_CODE. */
	public static final String VERSION_CODE = "vc";

	/** The PACKAGE_KEY. */
	public static final String PACKAGE_KEY = "pk";

	public static final String TAG = "AppManagerImpl";

	/**
	 * Checks if is available.
	 * 
	 * @param appInfo
	 *            the app info
	 * @return true, if is available
	 */
	public static boolean isAvailable(final ApplicationInfo appInfo) {
		// An app counts as available only when its public APK path names a regular file of nonzero
		// length; a missing or empty file gives false.
		final File app = new File(appInfo.publicSourceDir);
		if (app.isFile() && app.length() > 0) {
			return true;
		}

		return false;
	}

	public static LocalAppInfo newAppInfo(final Context context,
			final ApplicationInfo mApplicationInfo) {
		// An unavailable app is tried as a FileAppInfo. If that throws IOException, a plain
		// LocalAppInfo is built anyway, so the result is never null.
		if (isAvailable(mApplicationInfo)) {
			return new LocalAppInfo(context, mApplicationInfo);
		}

		try {
			return new FileAppInfo(context, mApplicationInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new LocalAppInfo(context, mApplicationInfo);
	}

	/**
	 * Instantiates a new app info.
	 * 
	 * @param context
	 *            the context
	 * @param mApplicationInfo
	 *            the m application info
	 */
	public LocalAppInfo(final Context context,
			final ApplicationInfo mApplicationInfo) {
		this.mAppInfo = mApplicationInfo;

		final PackageManager pm = context.getPackageManager();

		name = (String) pm.getApplicationLabel(mAppInfo);

		final File sourceFile = new File(mAppInfo.publicSourceDir);
		if (sourceFile.exists()) {
			// The inherited size field is set only when the file exists, but getSize below
			// recomputes from the file and ignores it.
			size = sourceFile.length();
		}

		// Both lookups share one try block. If the key MD5 step throws, packageInfo stays null,
		// and getVersionName and getVersionCode then return "" and 0.
		try {
			packageMd5 = findPackageMd5(context, pm);
			packageInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (final Exception e) {
			LogUtil.w(e);
		}
	}

	/**
	 * Find package md5.
	 * 
	 * @param context
	 *            the context
	 * @param pm
	 *            the pm
	 * @return the string
	 */
	private String findPackageMd5(Context context, PackageManager pm) {
		// An empty cached value counts as a miss, so the calculation below runs again.
		String md5 = appMd5Map.get(this.mAppInfo.packageName);
		if (!TextUtils.isEmpty(md5)) {
			LogUtil.d(TAG, "hit cache md5:" + md5);
			return md5;
		}
		// A failed calculation yields "". That is stored, but because it is empty it is recomputed
		// on the next lookup.
		md5 = calcSignMd5(context, pm);
		appMd5Map.put(this.mAppInfo.packageName, md5);
		LogUtil.d(TAG, "calc md5 put cache:" + md5);
		return md5;
	}

	private String calcSignMd5(Context context, PackageManager pm) {
		final Signature[] signs = SignatureUtil.getSignatures(context, this.getPackageName());
		String pk = null;
		// With more than one signer, the key is read from the APK file itself. With a null array
		// or at most one signer, it comes from SignatureUtil, and a failure there is logged and
		// leaves pk null, which parseToMD5 turns into "".
		if (signs != null && signs.length > 1) {
			pk = PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir);
		} else {
			try {
				pk = SignatureUtil.getAPKPublicKey(context, getPackageName());
			} catch (Exception e) {
				LogUtil.w(e);
			}
		}
		return parseToMD5(pk);
	}

	/**
	 * Instantiates a new app info.
	 * 
	 * @param in
	 *            the in
	 */
	public LocalAppInfo(final LocalAppInfo in) {
		// Only ApplicationInfo is duplicated, through its copy constructor. packageInfo, icon and
		// the other objects are the same references as in the source, and res is not carried over.
		this.mAppInfo = new ApplicationInfo(in.mAppInfo);
		appStatus = in.getAppStatus();
		id = in.getId();
		dataBackupTime = in.getDataBackupTime();
		name = in.getName();
		icon = in.getIcon();
		packageMd5 = in.getPKMD5();
		this.packageInfo = in.getPackageInfo();
		this.dataDir = in.getDataDir();
	}

	/**
	 * Instantiates a new app info.
	 * 
	 * @param context
	 *            the context
	 * @param apkFile
	 *            the apk file
	 */
	public LocalAppInfo(final Context context, final File apkFile) {
		final PackageInfo info = context.getPackageManager()
				.getPackageArchiveInfo(
						apkFile.getPath(),
						PackageManager.GET_ACTIVITIES);

		// A null archive info means the file could not be parsed. The unchecked exception carries
		// code 404 and the path.
		if (info == null)
			throw new ParsedAppInfoException(
					404,
					"the package could not be successfully parsed."
							+ apkFile.getPath());

		// Both paths point at the archive so that the label lookup here, and later getSize,
		// getChecksum and asFile, read this file.
		info.applicationInfo.sourceDir = apkFile.getPath();
		info.applicationInfo.publicSourceDir = apkFile.getPath();
		this.mAppInfo = info.applicationInfo;
		this.packageInfo = info;

		final PackageManager pm = context.getPackageManager();

		name = (String) pm.getApplicationLabel(mAppInfo);

		// Unlike the ApplicationInfo constructor, this path bypasses the static cache, so each
		// parsed file computes its key MD5 afresh. Any failure leaves packageMd5 null rather than
		// "".
		try {
			Signature[] signs = SignatureUtil.getSignatures(context, this.getPackageName());
			String pk = null;
			if (signs != null && signs.length > 1) {
				pk = PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir);
			} else {
				pk = SignatureUtil.getAPKPublicKey(context, this.getPackageName());
			}
			this.packageMd5 = parseToMD5(pk);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creator for parcels.
	 */
	public static final Parcelable.Creator<LocalAppInfo> CREATOR = new Parcelable.Creator<LocalAppInfo>() {
		@Override
		public LocalAppInfo[] newArray(final int size) {
			return new LocalAppInfo[size];
		}

		@Override
		public LocalAppInfo createFromParcel(final Parcel in) {
			return new LocalAppInfo(in);
		}
	};

	@Override
	public ApplicationInfo getAppInfo() {
		return mAppInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public String getPackageName() {
		return mAppInfo.packageName;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Falls back to the package manager's icon without storing it, so each call on an uncached
	 * instance reloads it.
	 */
	public Drawable getIcon(final Context context) {
		Drawable drawable = getIcon();
		if (drawable == null) {
			drawable = mAppInfo.loadIcon(context.getPackageManager());
		}
		return drawable;
	}

	/**
	 * Loads the icon into the image view and caches it.
	 * 
	 * @param image
	 *            the image
	 * @param context
	 *            the context
	 */
	public void loadIcon(final ImageView image, final Context context) {
		Drawable drawable = getIcon();
		if (drawable == null) {
			drawable = mAppInfo.loadIcon(context.getPackageManager());
		}
		// The identity check skips resetting a drawable the view already shows. Storing icon
		// afterwards makes later getIcon calls return it.
		if (image.getDrawable() != drawable) {
			image.setImageDrawable(drawable);
		}
		icon = drawable;
	}

	/**
	 * Gets the package info.
	 * 
	 * @return the package info
	 */
	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo pi) {
		packageInfo = pi;
	}

	/**
	 * Gets the res.
	 * 
	 * @return the res
	 */
	public Resources getResources() {
		return res;
	}

	public void setResources(Resources res) {
		this.res = res;
	}

	/**
	 * Gets the version name.
	 * 
	 * @return the version name
	 */
	@Override
	public String getVersionName() {
		// The PackageInfo's own versionName may still be null.
		return getPackageInfo() == null ? "" : getPackageInfo().versionName;
	}

	/**
	 * Gets the version code.
	 * 
	 * @return the version code
	 */
	@Override
	public int getVersionCode() {
		return getPackageInfo() == null ? 0 : getPackageInfo().versionCode;
	}

	/**
	 * Gets the size.
	 * 
	 * @return the size
	 */
	@Override
	public long getSize() {
		// Reads the file on every call, so it tracks the current APK on disk and gives 0 when the
		// path is gone.
		final File app = new File(mAppInfo.publicSourceDir);
		return app.exists() ? app.length() : 0;
	}

	/**
	 * Do checksum.
	 * 
	 * @param fileName
	 *            the file name
	 * @return the checksum as a hex string, or "ERROR"
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static String doChecksum(final String fileName) throws IOException {
		CheckedInputStream cis = null;

		try {
			// Adler32 checksum
			cis = new CheckedInputStream(new FileInputStream(fileName),
					new Adler32());

			// The whole file is read through the checked stream first. Any open failure returns
			// "ERROR" instead of throwing.
			while (cis.read(new byte[8192]) != -1) ;
			// getValue holds the unsigned 32-bit Adler value in a long. The int cast keeps the
			// same 32 bits, for example 0xFFFFFFFF becomes -1.
			return ByteArrayUtil.base16(ByteArrayUtil
					.int2ByteArray((int) cis.getChecksum().getValue()));

		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		} finally {
			IOUtil.close(cis);
		}
	}

	/**
	 * Gets the checksum.
	 * 
	 * @return the checksum
	 */
	public String getChecksum() {
		try {
			// doChecksum already turns IOException into "ERROR", so the length fallback runs only
			// for other exceptions.
			return doChecksum(mAppInfo.publicSourceDir);
		} catch (Exception e) {
			e.printStackTrace();
			return Long.toString(new File(mAppInfo.publicSourceDir).length());
		}
	}

	/**
	 * Gets the pKMD5.
	 * 
	 * @return the pKMD5
	 */
	public String getPKMD5() {
		return packageMd5;
	}

	private String parseToMD5(final String input) {
		// Null or empty input returns "" without hashing, so an unknown key shows as an empty pk.
		if (TextUtils.isEmpty(input)) {
			return "";
		}

		MessageDigest md5 = null;

		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (final Exception e) {
			e.printStackTrace();
			return "";
		}

		// getBytes uses the platform default charset, which must match whatever produced the
		// hashes this value is compared with.
		md5.update(input.getBytes());

		return ByteArrayUtil.base16(md5.digest());
	}

	/**
	 * As json.
	 * 
	 * @return the jSON object
	 */
	@Override
	public JSONObject asJson() {
		// Builds the three-key identity; for example, an app without PackageInfo is sent with vc
		// 0.
		final JSONObject bean = new JSONObject();

		try {
			bean.put(PACKAGE_NAME, getPackageName());
			bean.put(VERSION_CODE, getVersionCode());
			bean.put(PACKAGE_KEY, getPKMD5());
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		return bean;
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public Version getVersion() {
		Version version = new Version();

		// The md5 slot receives the Adler-32 hex string from getChecksum, not an MD5. Size comes
		// from the live file, and the match state is fixed at MATCH_OK.
		version.setMd5(this.getChecksum());
		version.setSize(this.getSize());
		version.setVersionCode(this.getVersionCode());
		version.setVersionName(this.getVersionName());
		version.setMatch(Version.MATCH_OK);

		return version;
	}

	/**
	 * As file.
	 * 
	 * @return the file
	 */
	public File asFile() {
		return new File(mAppInfo.publicSourceDir);
	}

	public boolean isSystemApp() {
		return LocalAppUtils.isSystemApp(mAppInfo);
	}

	/**
	 * No message is passed to RuntimeException, so getMessage returns null; callers read getResult
	 * and getErrorMsg instead.
	 */
	public static class ParsedAppInfoException extends RuntimeException {

		private static final long serialVersionUID = -4058057167923440676L;

		private int result;
		private String errorMsg;

		public ParsedAppInfoException(int result, String msg) {
			this.result = result;
			this.errorMsg = msg;
		}

		public int getResult() {
			return result;
		}

		public String getErrorMsg() {
			return errorMsg;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. id, dataBackupTime, icon
	 * and res are not parceled and come back as defaults.
	 */
	public LocalAppInfo(final Parcel in) {
		final ClassLoader cls = Version.class.getClassLoader();
		mAppInfo = (ApplicationInfo) in.readParcelable(cls);
		packageInfo = (PackageInfo) in.readParcelable(cls);
		appStatus = (AppStatus) in.readSerializable();

		name = in.readString();
		packageMd5 = in.readString();
		appDataSize = in.readLong();
		dataDir = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mAppInfo, 0);
		dest.writeParcelable(packageInfo, 1);
		dest.writeSerializable(appStatus);

		dest.writeString(name);
		dest.writeString(packageMd5);
		// A null appDataSize is written as 0, so it is read back as 0 rather than null.
		dest.writeLong(appDataSize == null ? 0L : appDataSize);
		dest.writeString(dataDir);
	}

	/**
	 * Prints only the framework objects and resources, not the label or key MD5.
	 */
	public String toString() {
		return "LocalAppInfo [mAppInfo=" + mAppInfo + ", packageInfo="
				+ packageInfo + ", res=" + res + "]";
	}
}
