/*
 * Lists two kinds of device identifier, each carrying a byte code and a text prefix. It maps a
 * byte code back to its constant through a table built once when the class loads.
 */
package com.cyreno.mwx2.internal;

import android.util.SparseArray;

public enum DeviceInfoType {
    IFA((byte)1, "ifa:"),
    SHA((byte)2, "sha:")
    ;

    private static final byte DEVICE_INFO_TYPE_IFA = 1;
    private static final byte DEVICE_INFO_TYPE_SHA1 = 2;

    private static final String DEVICE_INFO_TYPE_IFA_IDENTIFIER = "ifa:";
    private static final String DEVICE_INFO_TYPE_SHA_IDENTIFIER = "sha:";

    /**
     * Keyed by each constant's byte code, widened to int; filled by the static block below, which
     * runs after the constants exist.
     */
    private static final SparseArray<DeviceInfoType> DEVICE_INFO_TYPE_SPARSE_ARRAY = new SparseArray<DeviceInfoType>();

    static {
    	for (DeviceInfoType deviceInfoType : DeviceInfoType.values()) {
    	    DEVICE_INFO_TYPE_SPARSE_ARRAY.append(deviceInfoType.getValue(), deviceInfoType);
    	}
    }
    
    private byte value;
    private String identifier;

    private DeviceInfoType(byte value, String identifier) {
        this.setValue(value);
        this.setIdentifier(identifier);
    }

    public byte getValue() {
        return value;
    }

    private void setValue(byte value) {
        this.value = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Overloads the enum's built-in valueOf(String); a byte matching no constant, such as 0 or 3,
     * returns null.
     */
    public static DeviceInfoType valueOf(byte value) {
        return DEVICE_INFO_TYPE_SPARSE_ARRAY.get(value);
    }

}
