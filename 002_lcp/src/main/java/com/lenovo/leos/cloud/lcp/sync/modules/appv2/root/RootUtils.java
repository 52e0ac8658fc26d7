/*
 * Central point for running commands as root. A lazily created singleton holds two shell
 * implementations, prefers RootShell, falls back to LenovoShell, and returns failure rather than
 * throwing when neither is usable. It also installs the bundled busybox binary that BackupUtils
 * commands call. The shells are static fields set by the private constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class RootUtils {

	private static RootUtils root;
	private static RootShell rootShell;
	private static LenovoShell lenovoShell;
	private static final int BUFFER_CACHE = 1024;
	private static final String TAG = "RootUtils";

	private RootUtils(Context context) {
		rootShell = new RootShell();
		lenovoShell = new LenovoShell();
		lenovoShell.setLedroidContext(context);
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static RootUtils getInstance(Context context) {
		synchronized (RootUtils.class) {
			if (root == null) {
				// Keeps the application context, so the instance never holds the caller's Activity
				// or Service.
				root = new RootUtils(context.getApplicationContext());
			}
		}
		return root;
	}

	/**
	 * Gets a usable shell instance.
	 * 
	 * @return the shell, or null if no shell is usable.
	 */
	public ShellInterface getShell() {
		if (isRooted()) {
			if (rootShell.shellUsable()) {
				return rootShell;
			} else if (lenovoShell.shellUsable()) { // ledroid
				return lenovoShell;
			}
		}
		return null;
	}

	/**
	 * Checks if the system is rooted.
	 * 
	 * @return true if a root-capable shell is usable.
	 */
	public boolean isRooted() {
		if (rootShell.shellUsable() || lenovoShell.shellUsable()) {
			return true;
		}
		return false;
	}

	/**
	 * Copies busybox from assets only when the files folder lacks it; in both cases it then runs
	 * chmod 755 through the root shell and ignores the result.
	 */
	public void checkIfBusyboxExists(Context mContext) throws IOException {
		String[] fileNameArray = mContext.fileList();
		for (String fileName : fileNameArray) {
			if (fileName.equals("busybox")) {
				changeBusyboxPermission(mContext);
				return;
			}
		}
		prepareBusybox(mContext);
	}

	private void changeBusyboxPermission(Context mContext) throws IOException {
		String filePath = mContext.getFilesDir() + "/busybox";
		String cmd = "chmod 755 " + filePath;
		getInstance(mContext).runRootCommand(cmd);
	}

	/**
	 * Streams the asset in 1024-byte chunks. On an IOException the partial file is removed so the
	 * next check copies it again, and the error is rethrown.
	 */
	private void prepareBusybox(Context mContext) throws IOException {
		try {
			AssetManager assetManager = mContext.getAssets();
			InputStream is = assetManager.open("busybox");
			FileOutputStream fos = mContext.openFileOutput("busybox", Context.MODE_PRIVATE);
			byte[] buffer = new byte[BUFFER_CACHE];
			int count;
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			is.close();
			fos.close();
			changeBusyboxPermission(mContext);
		} catch (IOException e) {
			Log.w(TAG, e);
			String filePath = mContext.getFilesDir() + "/busybox";
			File busybox = new File(filePath);
			if (busybox.delete()) {
				Log.d(TAG, "delete file fail,path:" + filePath);
			}
			throw e;
		}
	}

	/**
	 * Returns null both when no shell is usable and when the command produced no output.
	 */
	public String[] runRootCommandForResult(String command) throws IOException {
		if (isRooted()) {
			CommandResult result = getShell().runWaitFor(command);
			return result.getStandardOutput();
		}
		return null;
	}

	public boolean runRootCommand(String command) throws IOException {
		if (isRooted()) {
			CommandResult r = getShell().runWaitFor(command);
			return r.success();
		}
		return false;
	}

	/**
	 * Sends the whole list in one shell call, so success depends on the single exit value the
	 * shell returns for the batch.
	 */
	public boolean runRootCommands(List<String> cmds) throws IOException {
		if (isRooted()) {
			ShellInterface shell = getShell();
			CommandResult r = shell.runWaitFor(cmds);
			return r.success();
		}
		return false;
	}

}
