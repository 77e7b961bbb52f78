package com.obtato.brnbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system for the app's services under Robolectric: creates each service once,
 * hands its binder to bindService callers and delivers every startService intent to it, as a device would.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
            IBinder binder = service.onBind(new Intent(app, serviceClass));
            // Robolectric hands the last binder registered to any bindService, so only bindable services register.
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
            }
        }
        return (T) service;
    }

    /** Delivers the startService intents sent so far (and those the services send in turn); returns how many. */
    int deliverStarts() {
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered++;
            idle();
        }
        return delivered;
    }

    /** A screen's track list as drawn on a 480x800 screen. */
    static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Runs what is due on the main thread. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers starts and runs the main thread until the condition holds or the time is up. */
    boolean settle(long timeoutMillis, Condition condition) {
        long realEnd = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarts();
            idle();
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > realEnd) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    interface Condition {
        boolean holds();
    }
}
