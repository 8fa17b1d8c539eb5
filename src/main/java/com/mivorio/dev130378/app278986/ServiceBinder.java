package com.mivorio.dev130378.app278986;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's bound services. The screens read the service under
 * different field names; all of them hold the same reference.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak references, so the binder does not keep the service alive, and get() can return null.
     */
    public final WeakReference<S> serviceReference;
    public final WeakReference<S> ref;
    public final WeakReference<S> reference;
    public final WeakReference<S> serviceRef;
    public final WeakReference<S> service;

    /**
     * All five fields share this one WeakReference.
     */
    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
        this.ref = serviceReference;
        this.reference = serviceReference;
        this.serviceRef = serviceReference;
        this.service = serviceReference;
    }
}
