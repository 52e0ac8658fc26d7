/*
 * Stand-in for another app's string resources under Robolectric (which can't serve them, see the build
 * notes): installs the package if missing and makes getPackageManager().getResourcesForApplication(pkg)
 * answer with resources whose getIdentifier(pkg + ":string/name") and getString(id) serve the given
 * strings.
 */
package stub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class OtherAppResources extends Resources {
    private static final int FIRST_ID = 0x7f990000;
    private final String pkg;
    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    private OtherAppResources(Context context, AssetManager assets, String pkg) {
        super(assets, context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
        this.pkg = pkg;
    }

    /** Serves name/value pairs as the strings of package pkg. */
    public static void serve(Context context, String pkg, String... nameValuePairs) {
        serve(context, pkg, context.getAssets(), nameValuePairs);
    }

    /** Serves name/value pairs as the strings of package pkg, and its assets from the given manager. */
    public static void serve(Context context, String pkg, AssetManager assets, String... nameValuePairs) {
        install(context, pkg);
        OtherAppResources res = new OtherAppResources(context, assets, pkg);
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            res.names.add(nameValuePairs[i]);
            res.values.add(nameValuePairs[i + 1]);
        }
        ShadowPackageManager.resources.put(pkg, res);
    }

    /** Installs package pkg on the device, if it isn't there yet. */
    public static void install(Context context, String pkg) {
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        if (pm.getInternalMutablePackageInfo(pkg) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/system/app/" + pkg + ".apk";
            pm.installPackage(info);
        }
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // defType and defPackage are ignored: only "pkg:string/name" finds a string, where
        // Resources also resolves "string/name" or "name" with them.
        int i = names.indexOf(name.substring(name.indexOf('/') + 1));
        return name.startsWith(pkg + ":string/") && i >= 0 ? FIRST_ID + i : 0;
    }

    @Override
    public String getString(int id) {
        if (id < FIRST_ID || id >= FIRST_ID + values.size()) {
            throw new NotFoundException("no string " + Integer.toHexString(id) + " in " + pkg);
        }
        return values.get(id - FIRST_ID);
    }

    @Override
    public CharSequence getText(int id) {
        return getString(id);
    }
}
