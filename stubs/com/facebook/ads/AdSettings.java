// Stand-in for the FAN SDK (com.facebook.ads), for builds and tests here: not the real SDK.
// It keeps the data processing options that were set, for tests to read.
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }

    /**
     * Country and state are dropped here, though the SDK keeps them with the options.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }
}
