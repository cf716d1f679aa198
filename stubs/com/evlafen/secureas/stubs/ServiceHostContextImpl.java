/*
 * Stand-in for the part of Android's system that runs started services, which Robolectric only
 * records: a started service is created once, gets onStartCommand for every start on the main
 * looper, and onDestroy when it is stopped.
 */
package com.evlafen.secureas.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHostContextImpl extends ShadowContextImpl {

    private static final Map<Application, Map<String, Service>> RUNNING = new WeakHashMap<>();

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        ComponentName name = super.startService(intent);
        if (intent.getComponent() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(intent);
                }
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        boolean stopped = super.stopService(intent);
        if (intent.getComponent() != null) {
            // The service is destroyed even while clients are still bound to it, unlike Android,
            // which waits until they unbind.
            destroyLater(intent.getComponent().getClassName());
        }
        return stopped;
    }

    private static synchronized Map<String, Service> running() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Service> services = RUNNING.get(app);
        if (services == null) {
            services = new HashMap<>();
            RUNNING.put(app, services);
        }
        return services;
    }

    private static void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = running().get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running().put(className, service);
            service.onCreate();
        }
        // The start id is fixed at 1 for every start, unlike Android, which gives each start a new
        // id.
        service.onStartCommand(intent, 0, 1);
    }

    static void destroyLater(final String className) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Service service = running().remove(className);
                if (service != null) {
                    service.onDestroy();
                }
            }
        });
    }
}
