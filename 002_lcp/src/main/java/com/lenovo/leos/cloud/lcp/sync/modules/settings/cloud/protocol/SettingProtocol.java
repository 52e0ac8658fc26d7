/*
 * Shared key names for the settings cloud protocol. The interface extends Protocol, so every
 * implementation must also serialize itself through toBytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface SettingProtocol extends Protocol {
    public static final String ITEM_ACCOUNT = "account";
    public static final String ITEM_PARAMS = "params";

    public static final String ITEM_RING = "ring";
    public static final String ITEM_VOLUME = "volume";
    public static final String ITEM_SCENE = "scene";

    public static final String ITEM_DISPLAY = "display";
    public static final String ITEM_LOCATION = "location";
    public static final String ITEM_LANGUAGE = "language";
    public static final String ITEM_DATE = "date";

    /**
     * Key of the settings object inside the parsed data_value string.
     */
    public static final String ITEM_DATA = "data";

    public static final String ITEM_REGULAR = "regular";
    public static final String ITEM_SPECIAL = "special";
    public static final String ITEM_TIME = "time";

    /**
     * data_value, attachment and size are read from the getdata response during a restore;
     * data_value holds a JSON string rather than a nested object.
     */
    public static final String ITEM_DATA_ID = "data_id";
    public static final String ITEM_DEVICE_MODEL = "device_model";
    public static final String ITEM_DEVICE_ID = "device_id";
    public static final String ITEM_DATA_VALUE = "data_value";
    public static final String ITEM_ATTACHMENT = "attachment";
    public static final String ITEM_SIZE = "size";

    @Override
    public byte[] toBytes();
}
