package com.obtato.brnbs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself. The reference is weak, so a binder kept by
 * the system does not keep the service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
