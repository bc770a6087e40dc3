package org.test.flashtest.serviceback;

/**
 * Tells a caller of BackgroundTaskHolder.connect how the binding to UnZipService went; a caller
 * overrides what it needs.
 */
public abstract class ServiceCallback {
    /** The service is bound: jobs can be handed to it. */
    public void onConnected() {
    }

    /** The binding was lost. */
    public void onDisconnected() {
    }

    /** The service could not be bound. */
    public void onFailed() {
    }
}
