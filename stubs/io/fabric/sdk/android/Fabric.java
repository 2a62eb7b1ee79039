/*
 * Stand-in for the crash reporting SDK's entry point, which no registry serves. It only records
 * that reporting was started with the given kits; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public final class Fabric {
    private static Fabric instance;
    public final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        instance = new Fabric(kits);
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
