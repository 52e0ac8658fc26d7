/*
 * Stand-in for the vendor's root-command service (Ledroid NAC), as the apps module's LenovoShell
 * uses it. It carries out the few commands the SDK sends on this machine's files, one batch in one
 * session: "cd", the busybox applets it finds under <files>/busybox (tar, gzip, du, chown, ...,
 * run by this machine's tools through sh), "id", "echo", and "pm install/uninstall/
 * set-install-location", which go to the device's package service that the host sets. "kill" finds
 * no device process to end. The service is there only when the host has set the package service.
 */
package ledroid.nac;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NacShellCommand {
    /** The device's package manager service as pm reaches it. */
    public interface PackageService {
        /** Installs or replaces the package of the apk; false when it can't be read. */
        boolean install(File apk);

        /** False when the package is not installed. */
        boolean uninstall(String packageName);
    }

    public static volatile PackageService packages;

    private static final Pattern CD = Pattern.compile("^cd (.*?)(?: >>? \\S+)?$");
    private static final Pattern PM = Pattern.compile("^pm (\\S+)(?: -r)? ?(.*?)(?: (>>?) (\\S+))?$");

    private final List<String> commands = new ArrayList<>();

    private NacShellCommand() {
    }

    public static NacShellCommand getNacShellCommandInstance(Context context) {
        return packages == null ? null : new NacShellCommand();
    }

    public synchronized NacShellCommand addCommand(String command) {
        commands.add(command);
        return this;
    }

    /** Starts the queued batch on its own thread. */
    public synchronized Response asyncExec() {
        final List<String> batch = new ArrayList<>(commands);
        commands.clear();
        Thread thread = new Thread(() -> run(batch), "nac-shell");
        thread.start();
        return new Response(thread);
    }

    public static class Response {
        private final Thread thread;

        Response(Thread thread) {
            this.thread = thread;
        }

        public void waitResponse() {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void run(List<String> batch) {
        File cwd = new File("/");
        for (String command : batch) {
            String cmd = command.trim().replaceFirst("^\\S*/busybox ", "");
            try {
                Matcher cd = CD.matcher(cmd);
                if (cd.matches()) {
                    File dir = new File(unquote(cd.group(1)));
                    cwd = dir.isDirectory() ? dir : cwd;
                } else if (cmd.startsWith("pm ")) {
                    pm(cmd);
                } else if (!cmd.startsWith("kill ")) {
                    new ProcessBuilder("sh", "-c", cmd).directory(cwd).redirectInput(new File("/dev/null"))
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
                }
            } catch (IOException e) {
                // the command fails; the batch goes on, as in a shell
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void pm(String cmd) throws IOException {
        Matcher m = PM.matcher(cmd);
        if (!m.matches()) {
            return;
        }
        String verb = m.group(1);
        String arg = unquote(m.group(2).trim());
        boolean ok;
        if ("install".equals(verb)) {
            ok = packages.install(new File(arg));
        } else if ("uninstall".equals(verb)) {
            ok = packages.uninstall(arg);
        } else {
            return; // set-install-location: nothing to say
        }
        if (m.group(4) != null) { // the shell opens the redirect whatever pm says; failures go to stderr
            try (OutputStream out = new FileOutputStream(m.group(4), ">>".equals(m.group(3)))) {
                out.write((ok ? "Success\n" : "").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String unquote(String s) {
        return s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1).replace("'\\''", "'") : s;
    }
}
