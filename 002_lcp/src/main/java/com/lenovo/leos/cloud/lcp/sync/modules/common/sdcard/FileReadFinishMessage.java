/*
 * Holds what was found for one SD-card backup, keyed by its backup time: for each kind of data, a
 * count and a file name. Both are kept as strings and stay null until set. FileVisitor receives
 * the collected messages, and Mycomparator orders them by backupTime read as a number.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import java.util.Comparator;
import java.util.List;

/** What one SD-card backup (one backup time) holds: the count and file of each kind of data. */
public class FileReadFinishMessage {

    /** Gets the backups found, oldest first. */
    public interface FileVisitor {
        /**
         * Gets the whole list in one call, not one message at a time.
         */
        void onfinish(List<FileReadFinishMessage> messages);
    }

    /** Orders backups by their time, oldest first. */
    public static class Mycomparator implements Comparator<FileReadFinishMessage> {
        @Override
        public int compare(FileReadFinishMessage a, FileReadFinishMessage b) {
            try {
                // The times are trimmed and compared as longs, so "900" sorts before "1000"; plain
                // text order would put "1000" first.
                return Long.compare(Long.parseLong(a.backupTime.trim()), Long.parseLong(b.backupTime.trim()));
            } catch (NumberFormatException e) {
                // If either time does not parse as a long, both are compared as text, character by
                // character.
                return String.valueOf(a.backupTime).compareTo(String.valueOf(b.backupTime));
            }
        }
    }

    /**
     * Final and set only by the constructor, since it is the value the comparator sorts on.
     */
    private final String backupTime;
    /**
     * Counts are kept as the strings given, not as numbers.
     */
    private String smsCount, smsFileName, calllogCount, calllogFileName, contactCount, contactFileName;
    private String appCount, appFileName, appDataCount, mmsCount, mmsFileName;

    public FileReadFinishMessage(String backupTime) {
        this.backupTime = backupTime;
    }

    public String getBackupTime() {
        return backupTime;
    }

    public String getSMSCount() {
        return smsCount;
    }

    public void setSMSCount(String smsCount) {
        this.smsCount = smsCount;
    }

    public String getSMSFileName() {
        return smsFileName;
    }

    public void setSMSFileName(String smsFileName) {
        this.smsFileName = smsFileName;
    }

    public String getCalllogCount() {
        return calllogCount;
    }

    public void setCalllogCount(String calllogCount) {
        this.calllogCount = calllogCount;
    }

    public String getCalllogFileName() {
        return calllogFileName;
    }

    public void setCalllogFileName(String calllogFileName) {
        this.calllogFileName = calllogFileName;
    }

    public String getContactCount() {
        return contactCount;
    }

    public void setContactCount(String contactCount) {
        this.contactCount = contactCount;
    }

    public String getContactFileName() {
        return contactFileName;
    }

    public void setContactFileName(String contactFileName) {
        this.contactFileName = contactFileName;
    }

    public String getAppCount() {
        return appCount;
    }

    public void setAppCount(String appCount) {
        this.appCount = appCount;
    }

    public String getAppFileName() {
        return appFileName;
    }

    public void setAppFileName(String appFileName) {
        this.appFileName = appFileName;
    }

    /**
     * The count of app data has no file name of its own, unlike the other kinds.
     */
    public String getAppDataCount() {
        return appDataCount;
    }

    public void setAppDataCount(String appDataCount) {
        this.appDataCount = appDataCount;
    }

    public String getMmsCount() {
        return mmsCount;
    }

    public void setMmsCount(String mmsCount) {
        this.mmsCount = mmsCount;
    }

    public String getMmsFileName() {
        return mmsFileName;
    }

    public void setMmsFileName(String mmsFileName) {
        this.mmsFileName = mmsFileName;
    }
}
