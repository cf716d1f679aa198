/*
 * Stand-in for the system's side of Service.stopSelf: the running service is destroyed, as
 * ServiceHostContextImpl does for stopService.
 */
package com.evlafen.secureas.stubs;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ServiceHostService extends ShadowService {

    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        ServiceHostContextImpl.destroyLater(service.getClass().getName());
    }
}
