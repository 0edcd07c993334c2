/*
 * Robolectric shadow that makes ServiceWorkerController.getInstance return a working object, so
 * the bridge can start under test. Each call builds a new anonymous controller: its settings
 * getter returns null, and setServiceWorkerClient stores nothing.
 */
package com.talreno.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's ServiceWorkerController.getInstance() throws, and Capacitor's bridge calls it
 * at start. This hands out a plain controller that keeps the client it is given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
