/*
 * Stand-in for the account app (com.lenovo.leos.pushengine) as far as the SDK's login dialogs use it:
 * installs the package and gives it Resources holding its psauthen_* strings and its
 * license1_<lang>.txt asset, which getResourcesForApplication answers with under Robolectric.
 */
package stub.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class AccountApp {
    public static final String PACKAGE = "com.lenovo.leos.pushengine";
    private static final int FIRST_ID = 0x7f0e0000;
    /** Name and text of each string, in id order. */
    private static final String[][] STRINGS = {
        {"psauthen_info", "Sign in with your account to go on."},
        {"psauthen_text0", "Sign in"},
        {"psauthen_text1", "Account (e-mail or phone number)"},
        {"psauthen_text2", "Password"},
        {"psauthen_text3", "Sign in"},
        {"psauthen_text4", "Register"},
        {"psauthen_text5", "Cancel"},
        {"psauthen_text6", "Forgot password"},
        {"psauthen_text10", "Check password"},
        {"psauthen_text11", "Account"},
        {"psauthen_text12", "Password"},
        {"psauthen_text13", "OK"},
        {"psauthen_text14", "Cancel"},
        {"psauthen_error1", "The network can't be reached."},
        {"psauthen_error2", "You are not signed in."},
        {"psauthen_error3", "There is no such account."},
        {"psauthen_error4", "The password is wrong."},
        {"psauthen_error5", "The account is locked."},
        {"psauthen_error6", "The account is already registered."},
        {"psauthen_error7", "The verify code is wrong."},
        {"psauthen_error8", "The server can't be used now."},
        {"psauthen_error9", "Signing in was cancelled."},
        {"psauthen_registerlegalt", "Terms of use"},
        {"psauthen_ok", "Agree"},
        {"psauthen_cancel", "Disagree"},
        {"psauthen_progress", "Signing in..."},
    };

    private AccountApp() {
    }

    public static void install(Context context) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/system/app/PushEngine.apk";
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        ShadowPackageManager.resources.put(PACKAGE, new AppResources(assets(context)));
    }

    /** An asset manager over a package holding the licence text in the device's language. */
    private static AssetManager assets(Context context) throws IOException {
        String lang = context.getResources().getConfiguration().locale.toString().replace('_', '-');
        File apk = File.createTempFile("account-app", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/license1_" + lang + ".txt"));
            zip.write("Terms of use of the account.".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    private static final class AppResources extends Resources {
        private static final List<String> NAMES = Arrays.stream(STRINGS).map(s -> s[0]).toList();

        AppResources(AssetManager assets) {
            super(assets, null, null);
        }

        @Override
        public int getIdentifier(String name, String defType, String defPackage) {
            int index = NAMES.indexOf(name.substring(name.indexOf('/') + 1));
            return name.startsWith(PACKAGE + ":string/") && index >= 0 ? FIRST_ID + index : 0;
        }

        @Override
        public CharSequence getText(int id) {
            return getString(id);
        }

        @Override
        public String getString(int id) {
            if (id < FIRST_ID || id >= FIRST_ID + STRINGS.length) {
                throw new NotFoundException("String resource ID #0x" + Integer.toHexString(id));
            }
            return STRINGS[id - FIRST_ID][1];
        }
    }
}
