/*
 * Runs shell commands through a NacShellCommand obtained lazily from the stored context, and
 * captures their output through files in the app cache directory. Each run sends command output
 * into a per-thread result file and then queues a command that writes 0 into a companion .exit
 * marker. It executes the batch and polls that marker until it holds 0, abort is called, or about
 * five minutes pass. setLedroidContext must be called before any run or root check, since both use
 * the context.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import ledroid.nac.NacShellCommand;

public class LenovoShell extends ShellInterface {
    public static final String TAG = "LenovoShell";

    private NacShellCommand nacShellCommand;
    /**
     * Null means root has not been checked yet; true is set only by tryRoot.
     */
    private Boolean isRooted;
    private Context context;
    /**
     * Set by abort and cleared at the start of each run; the polling loop checks it.
     */
    private boolean abortFlag = false;

    @Override
    public CommandResult runWaitFor(String command)
            throws IOException {
        NacShellCommand nacShellCommand = getShellCommand();
        if (nacShellCommand == null) {
            // No shell could be obtained, so the caller gets null instead of a result.
            return null;
        }
        abortFlag = false;
        // For example, thread id 12 gives <cache>/result12.txt and <cache>/result12.txt.exit, so
        // runs on different threads use separate files.
        String outputFilePath = context.getCacheDir()
                + "/result" + Thread.currentThread().getId() + ".txt";
        File resultFile = new File(outputFilePath);
        File resultCodeFile = new File(outputFilePath + ".exit");
        boolean isMkdir = resultCodeFile.getParentFile().mkdirs();
        command = command + " > " + outputFilePath;
        String exitFile = outputFilePath + ".exit";
        // Old files are removed and an empty marker is created, so a 0 left by an earlier run
        // cannot end the wait early.
        resultCodeFile.delete();
        resultFile.delete();
        isMkdir = resultCodeFile.createNewFile();
        String finishCommand = "echo 0 > " + exitFile;
        long execStart = System.currentTimeMillis();
        nacShellCommand.addCommand(command).addCommand(finishCommand).asyncExec().waitResponse();
        long execEnd = System.currentTimeMillis();
        LogUtil.d(TAG, "exec commands time:" + (execEnd - execStart));
        // If the marker could not be created, code 0 with empty output is returned without
        // waiting.
        if (!isMkdir) {
            return new CommandResult(0, "", null);
        }
        waitUtilCommandComplete(resultCodeFile, 100);
        long execWait = System.currentTimeMillis();
        LogUtil.d(TAG, "wait exec commands time:" + (execWait - execEnd));
        String result = null;
        if (resultCodeFile.exists()) {
            // If the wait ended by abort or timeout before the echo ran, the marker lacks 0 and
            // the output is not read.
            if (StreamUtil.read(new FileInputStream(resultCodeFile)).contains("0")) {
                result = StreamUtil.read(new FileInputStream(resultFile));
            }
        }
        resultCodeFile.delete();
        resultFile.delete();
        // Unread or empty output gives code 1, so a command that succeeds but prints nothing is
        // also reported as 1.
        if (TextUtils.isEmpty(result)) {
            return new CommandResult(1, null, null);
        } else {
            return new CommandResult(0, result, null);
        }
    }

    @Override
    public CommandResult runWaitFor(List<String> commands)
            throws IOException {
        abortFlag = false;
        String outputFilePath = context.getCacheDir()
                + "/result" + Thread
                .currentThread().getId() + ".txt";
        File resultFile = new File(outputFilePath);
        File resultCodeFile = new File(outputFilePath + ".exit");
        boolean isMkdir = resultCodeFile.getParentFile().mkdirs();
        String exitFile = outputFilePath + ".exit";
        resultCodeFile.delete();
        resultFile.delete();
        isMkdir = resultCodeFile.createNewFile();
        for (String command : commands) {
            // With ">>" the output of every command is appended in order to the one result file.
            command = command + " >> " + outputFilePath;
            getShellCommand().addCommand(command);
        }
        String finishCommand = "echo 0 > " + exitFile;
        long execStart = System.currentTimeMillis();
        // All queued commands and the marker command run in one asyncExec call.
        getShellCommand().addCommand(finishCommand).asyncExec().waitResponse();
        long execEnd = System.currentTimeMillis();
        LogUtil.d(TAG, "exec commands time:" + (execEnd - execStart));
        if (!isMkdir) {
            return new CommandResult(0, "", null);
        }
        waitUtilCommandComplete(resultCodeFile, 100);
        long execWait = System.currentTimeMillis();
        LogUtil.d(TAG, "wait exec commands time:" + (execWait - execEnd));
        String result = null;
        if (resultCodeFile.exists()) {
            if (StreamUtil.read(new FileInputStream(resultCodeFile)).contains("0")) {
                result = StreamUtil.read(new FileInputStream(resultFile));
            }
        }
        resultCodeFile.delete();
        resultFile.delete();
        if (TextUtils.isEmpty(result)) {
            return new CommandResult(1, null, null);
        } else {
            return new CommandResult(0, result, null);
        }
    }

    @Override
    public boolean shellUsable() {
        // The first call stores false, and tryRoot then overwrites it with true on success; later
        // calls return the stored value without retrying.
        if (isRooted == null) {
            isRooted = false;
            if (getShellCommand() != null) {
                return true;
            } else {
                return false;
            }
        }
        return this.isRooted;
    }

    @Override
    public void abort() {
        abortFlag = true;
    }

    /**
     * While no instance has been obtained, every call tries again.
     */
    public NacShellCommand getShellCommand() {
        if (this.nacShellCommand == null) {
            tryRoot();
        }
        return this.nacShellCommand;
    }

    private void tryRoot() {
        NacShellCommand nac = NacShellCommand.getNacShellCommandInstance(context);
        LogUtil.i("NacShellCommand is " + nac);
        if (nac != null) {
            this.nacShellCommand = nac;
            this.isRooted = true;
        }
    }

    public void setLedroidContext(Context context) {
        this.context = context;
    }

    private void waitUtilCommandComplete(File outputFile,
                                         long millisecond) throws IOException {
        // 3000 polls of 100 ms each come to 300 seconds.
        final int MAX_COUNT = 3000; // 5 mins
        int currentCount = 0;
        while (!abortFlag) {
            if (outputFile.exists()
                    && StreamUtil.read(new FileInputStream(outputFile)).contains("0")) {
                break;
            }
            if (++currentCount == MAX_COUNT) {
                break;
            }
            try {
                Thread.sleep(millisecond);
            } catch (InterruptedException e) {
                // The interruption is only printed, and polling continues.
                e.printStackTrace();
            }
        }
    }

}
