/*
 * Stand-in for the device as the apps module meets it, under Robolectric: the data partition
 * (Environment's data directory) and the external storage in a new folder of the test's own, their
 * free space, installed apps (real small APK files made with aapt, their signer certificate, their
 * data folder <data>/data/<package>) in Robolectric's package manager, and the package service
 * that the root shell's pm reaches (ledroid.nac.NacShellCommand).
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ledroid.nac.NacShellCommand;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public final class Device implements NacShellCommand.PackageService {
    private static File root;
    private static Signature signer;
    private final Context context;

    private Device(Context context) {
        this.context = context;
    }

    /** A new data partition and external storage with 1 GB free; root (pm) reaches this device. */
    public static void setUp(Context context) throws IOException {
        root = Files.createTempDirectory("device").toFile();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dir("data"));
        ShadowEnvironment.setExternalStorageDirectory(dir("sdcard").toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(1L << 30);
        NacShellCommand.packages = new Device(context);
    }

    public static File dir(String path) {
        File dir = new File(root, path);
        dir.mkdirs();
        return dir;
    }

    public static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir("sdcard"), blocks * 2, blocks, blocks);
    }

    /** A real (unsigned) APK of the package, made by aapt. */
    public static File apk(String packageName, int versionCode, String label) throws IOException {
        File dir = Files.createTempDirectory(root.toPath(), "apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode
                + "\"><application android:label=\"" + label + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + ".apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        return apk;
    }

    /** Installs the APK as the user would, signed by the test signer, with a data folder. */
    public static void install(Context context, File apk) throws IOException {
        if (!new Device(context).install(apk)) {
            throw new IOException("not an apk: " + apk);
        }
    }

    /** Uninstalls the app as the user would, with its data folder. */
    public static void uninstall(Context context, String packageName) {
        new Device(context).uninstall(packageName);
    }

    public static File dataDir(String packageName) {
        return dir("data/data/" + packageName);
    }

    /** The test signer's certificate, made once by keytool. */
    public static synchronized Signature signer() throws IOException {
        if (signer == null) {
            File dir = Files.createTempDirectory("signer").toFile();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            String store = new File(dir, "k.jks").getPath();
            run(keytool, "-genkeypair", "-keystore", store, "-storepass", "secret1", "-keypass", "secret1",
                    "-alias", "a", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=test", "-validity", "9999");
            File cert = new File(dir, "a.cer");
            run(keytool, "-exportcert", "-keystore", store, "-storepass", "secret1", "-alias", "a", "-file", cert.getPath());
            signer = new Signature(Files.readAllBytes(cert.toPath()));
        }
        return signer;
    }

    @Override
    public boolean install(File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) {
            return false;
        }
        try {
            File base = new File(dir("data/app/" + info.packageName), "base.apk");
            // A package already installed is replaced whatever its versionCode, where Android
            // refuses a lower versionCode.
            Files.copy(apk.toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info.applicationInfo.sourceDir = base.getPath();
            info.applicationInfo.publicSourceDir = base.getPath();
            info.applicationInfo.dataDir = dataDir(info.packageName).getPath();
            // Every package gets the test signer's certificate whatever the APK holds, so the
            // unsigned APKs from apk() install here, where Android refuses an APK without a
            // signature.
            info.signatures = new Signature[] {signer()};
        } catch (IOException e) {
            return false;
        }
        shadowOf(pm).installPackage(info);
        return true;
    }

    @Override
    public boolean uninstall(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        shadowOf(context.getPackageManager()).removePackage(packageName);
        delete(dataDir(packageName));
        return true;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static void run(String... command) throws IOException {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
