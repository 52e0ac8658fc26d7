/*
 * Runs shell commands as root. It starts the first su binary found at a fixed list of paths,
 * writes the commands and a final exit to its input, and collects the merged output line by line
 * until the shell ends. The running process sits in a volatile field so that abort, called from
 * another thread, can destroy it; the field is cleared when the run ends. shellUsable runs id once
 * and caches whether the answer shows uid 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands in a root shell opened with the device's su binary.
 */
public class RootShell extends ShellInterface {

	private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};

	private Boolean usable;
	private volatile Process process;

	@Override
	public CommandResult runWaitFor(String command) throws IOException {
		return runWaitFor(Collections.singletonList(command));
	}

	/**
	 * Writes the commands to one su session; the exit code is that of the last command.
	 */
	@Override
	public CommandResult runWaitFor(List<String> commands) throws IOException {
		String su = findSu();
		if (su == null) {
			// Without a su binary the result is exit code -1 with no output, and no process is
			// started.
			return new CommandResult(-1);
		}
		// Merging stderr into stdout means that reading one stream cannot stall while the other,
		// unread stream fills up.
		Process p = new ProcessBuilder(su).redirectErrorStream(true).start();
		process = p;
		try {
			Writer in = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
			for (String command : commands) {
				in.write(command + "\n");
			}
			// exit ends the shell after the last command, so the read loop below reaches end of
			// stream.
			in.write("exit\n");
			in.close();
			List<String> lines = new ArrayList<String>();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line;
			while ((line = out.readLine()) != null) {
				lines.add(line);
			}
			out.close();
			// waitFor comes after all output is read, so the process cannot block on a full output
			// pipe.
			return new CommandResult(p.waitFor(), lines);
		} catch (InterruptedException e) {
			// On interrupt the shell is killed and the interrupt surfaces as an
			// InterruptedIOException, which is an IOException.
			p.destroy();
			throw new InterruptedIOException();
		} finally {
			process = null;
		}
	}

	/**
	 * True when su is there and grants root; asked once.
	 */
	@Override
	public synchronized boolean shellUsable() {
		if (usable == null) {
			// Set to false first, so an error during the check still leaves a cached negative
			// answer.
			usable = false;
			try {
				String[] out = findSu() == null ? null : runWaitFor("id").getStandardOutput();
				// Only the first line is checked; output such as uid=0(root) gid=0(root) marks the
				// shell as usable.
				usable = out != null && out.length > 0 && out[0].contains("uid=0");
			} catch (IOException e) {
				usable = false;
			}
		}
		return usable;
	}

	@Override
	public void abort() {
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}

	private static String findSu() {
		for (String path : SU_PATHS) {
			if (new File(path).isFile()) {
				return path;
			}
		}
		return null;
	}
}
