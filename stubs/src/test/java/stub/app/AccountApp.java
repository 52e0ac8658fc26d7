/*
 * Stand-in for the account app (com.lenovo.leos.pushengine) as far as the SDK's login dialogs use it:
 * installs the package and gives it Resources holding its psauthen_* strings and its
 * license1_<lang>.txt asset, through OtherAppResources.
 */
package stub.app;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.OtherAppResources;

public final class AccountApp {
    public static final String PACKAGE = "com.lenovo.leos.pushengine";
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
        OtherAppResources.serve(context, PACKAGE, assets(context),
                Arrays.stream(STRINGS).flatMap(Arrays::stream).toArray(String[]::new));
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
}
