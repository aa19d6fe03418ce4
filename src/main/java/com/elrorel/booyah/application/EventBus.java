package com.elrorel.booyah.application;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Event Bus is backed by square Otto event bus.
 * Wrapper class, that provides easier and better configuration and management of the event bus used.
 */
public class EventBus {

    /**
     * Any delivers on the posting thread. Main delivers on the main looper. NotMain delivers off
     * the main thread, using the pool when the post comes from main.
     */
    public static enum Strategy {
        Any, Main, NotMain
    }

    private final Bus anyThreadBus;
    private final Bus mainThreadBus;
    private final Bus notMainThreadBus;
    private final Handler mainThreadHandler;
    private static EventBus instance;

    /**
     * Must be called exactly once. A second call throws, so the single static instance is never
     * replaced.
     */
    static EventBus init() {
        if (instance != null) throw new RuntimeException("event bus already initiated");
        instance = new EventBus();
        return instance;
    }

    private EventBus() {
        anyThreadBus = new Bus(ThreadEnforcer.ANY);
        // With the MAIN enforcer, Otto throws if this bus is registered or posted to off the main
        // thread. This means register(object, Main) must be called from the main thread.
        mainThreadBus = new Bus(ThreadEnforcer.MAIN);
        notMainThreadBus = new Bus(ThreadEnforcer.ANY); // not using MAIN enforcer because we do the wrapping our self.
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Registers all event consuming methods in a given event consuming object.
     * Events that will be forwarded/pushed to the event consuming object DO NOT require a specific
     * handling.
     */
    public void register(Object object) {
        register(object, Strategy.Any);
    }

    /**
     * Registers all event consuming methods in a given event consuming object based on the desired
     * strategy in which the events will be forwarded/pushed to the event consuming object.
     */
    public void register(Object object, Strategy strategy) {
        switch (strategy) {
            case Main:
                mainThreadBus.register(object);
                break;
            case NotMain:
                notMainThreadBus.register(object);
                break;
            default:
                anyThreadBus.register(object);
                break;
        }
    }

    /**
     * Un-registers all event consuming methods from an event consuming object.
     */
    public void unregister(Object object) {
        // An object sits on only one bus, and Otto throws when asked to unregister an object it
        // does not hold. Each bus is tried separately so one failure does not skip the others.
        try {
            anyThreadBus.unregister(object);
        } catch (Exception e) {
            // no op
        }
        try {
            mainThreadBus.unregister(object);
        } catch (Exception e) {
            // no op
        }
        try {
            notMainThreadBus.unregister(object);
        } catch (Exception e) {
            // no op
        }
    }

    /**
     * Posts an event. Handling of the event will depend on the strategy of implementation of the
     * event consuming method found in the registered event consuming object regarding of the specific
     * thread in which the method is invoked (no main vs. main).
     * If post is triggered from a non-main thread, then new event must be monitored for ANY threads
     * as well as main thread and posted there accordingly.
     * Otherwise, post can be executed on the current thread (assuming we are indeed on the main thread)
     * and then performed on all non-main threads.
     */
    public void post(Object event) {
        // The event reaches all three buses. Any-bus subscribers run synchronously first. Main and
        // not-main delivery may be deferred, so their relative order is not fixed.
        anyThreadBus.post(event);
        enforceOnMainThread(event);
        enforceOnNotMainThread(event);
    }

    /**
     * Only the bus for the given strategy receives the event.
     */
    public void post(final Object event, Strategy strategy) {
        switch (strategy) {
            case Main:
                enforceOnMainThread(event);
                break;
            case NotMain:
                enforceOnNotMainThread(event);
                break;
            default:
                anyThreadBus.post(event);
                break;
        }
    }

    private void enforceOnNotMainThread(final Object event) {
        // When posted from main, the event is handed to the pool so these subscribers never run on
        // the main thread. From any other thread it is delivered synchronously on the caller's
        // thread.
        if (onMainThread()) {
            BooyahApplication.pool().execute(new Runnable() {
                @Override public void run() {
                    notMainThreadBus.post(event);
                }
            });
        } else {
            notMainThreadBus.post(event);
        }
    }

    private void enforceOnMainThread(final Object event) {
        // On main, delivery is immediate. Otherwise it is queued on the main looper and runs after
        // this method returns.
        if (onMainThread()) {
            mainThreadBus.post(event);
        } else {
            mainThreadHandler.post(new Runnable() {
                @Override public void run() {
                    mainThreadBus.post(event);
                }
            });
        }
    }

    private static boolean onMainThread() {
        // A thread without a looper gets null here, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
