package com.cyralor.iqro1sampai6lengkapoffline;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands the bound service itself to the client.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
