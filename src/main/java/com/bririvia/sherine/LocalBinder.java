/*
 * Generic Binder holding a service reference, so a client in the same process reaches the service
 * object through getService.
 */
package com.bririvia.sherine;

import android.os.Binder;

/**
 * Binder for a service that runs in the client's own process: it hands the service itself to the
 * client.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
