/*
 * Wraps a service in a binder for clients in the same process, which read it through
 * serviceReference and must allow for get() returning null once the service is collected.
 */
package com.mivorio.dev625086.app648218;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services to clients in the same process. It hands out the service
 * itself. Only a weak reference is kept, so a client still holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
