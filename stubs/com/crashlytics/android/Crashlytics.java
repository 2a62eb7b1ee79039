/*
 * Stand-in for the crash reporting kit, which no registry serves. It keeps the keys it is given
 * so that they are there for a report; nothing is sent anywhere.
 */
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Crashlytics {
    public static final Map<String, String> keys = new ConcurrentHashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
