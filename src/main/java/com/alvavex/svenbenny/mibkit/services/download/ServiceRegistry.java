package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

/**
 * The helpers an app plugs into the download service. Each meta-data entry on the service's
 * manifest entry names a helper base class (android:name) and the app class to create for it
 * (android:value), e.g. the AbstractDownloadNotifier subclass.
 */
public final class ServiceRegistry {
    private final HashMap<String, Object> services = new HashMap<>();

    ServiceRegistry(Service service) {
        try {
            Bundle metaData = service.getPackageManager().getServiceInfo(new ComponentName(service, service.getClass()), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    services.put(key, Class.forName(metaData.getString(key)).getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            LogUtils.error("ServiceRegistry", "Unable to create the download service helpers", e);
        }
    }

    /**
     * True when a helper of the given class was created.
     */
    public boolean hasService(Class<?> type) {
        for (Object service : services.values()) {
            if (type.isInstance(service)) {
                return true;
            }
        }
        return false;
    }

    <T> T getService(Class<T> base) {
        return base.cast(services.get(base.getName()));
    }
}
