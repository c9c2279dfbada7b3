package com.garvovio.asia.fullbass;

import android.os.Binder;

/**
 * Hands a client that binds to a service the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
