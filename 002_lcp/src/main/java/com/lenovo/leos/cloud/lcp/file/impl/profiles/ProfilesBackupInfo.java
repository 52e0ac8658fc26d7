/*
 * Serializable holder for one stored profile record, with plain getters and setters and no checks.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import java.io.Serializable;

/** One profile kept on the app-config server: when, from which device, its data and its file. */
public class ProfilesBackupInfo implements Serializable {
    /**
     * A fixed serial version keeps stored or sent instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String time;
    private String deviceId;
    private String deviceModel;
    /**
     * dataId is a boxed Long, so it stays null until setDataId is called, while size defaults to
     * 0.
     */
    private Long dataId;
    private String dataValue;
    private String attachment;
    private long size;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Long getDataId() {
        return dataId;
    }

    /**
     * The setter takes a primitive long, so once the id is set it cannot be reset to null through
     * this setter.
     */
    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
