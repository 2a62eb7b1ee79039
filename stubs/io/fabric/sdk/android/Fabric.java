/*
 * Stand-in for the crash reporting SDK's entry point, which no registry serves. It only records
 * that reporting was started; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static volatile boolean started;

    public static Fabric with(Context context, Object... kits) {
        started = true;
        return new Fabric();
    }

    public static boolean isInitialized() {
        return started;
    }
}
