/*
 * Wraps a service in a Binder so that clients in the same process can reach its object directly.
 */
package com.mivorio.dev455392.app1026522;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients in the same process. */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so a client gets null from get once the service object has been collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
