package com.elrorel.skeleton.application;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 *
 * The Event Bus enables decoupling by routing events to their listeners while taking into consideration
 * special listeners requiring a Main/Not-Main Thread to perform their processing
 *
 */
public class EventBus {

     /**
      * Any delivers on the posting thread. Main delivers on the main thread. NotMain delivers on a
      * pool thread when the post comes from the main thread.
      */
     public enum Strategy {Any, Main, NotMain};

     public interface Listener {

     }

     public interface Event {

     }


     /**
      * There is one Otto bus per strategy. A listener receives only events posted to the bus it
      * registered on.
      */
     private final Bus mAnyThreadBus = new Bus(ThreadEnforcer.ANY);
     /**
      * ThreadEnforcer.MAIN makes Otto throw if register, unregister or post runs off the main
      * thread.
      */
     private final Bus mMainThreadBus = new Bus(ThreadEnforcer.MAIN);
     private final Bus mNotMainThreadBus = new Bus(ThreadEnforcer.ANY);
     private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

     EventBus() {

     }

    /**
    * Registers listeners with the default strategy
    * @param listener a listener that has {@link com.squareup.otto.Subscribe} annotation.
    */
    public void register(Listener listener) {
        register(listener, Strategy.Any);
    }

    /**
    * Registers listeners with a defined strategy
    * @param listener a listener that has {@link com.squareup.otto.Subscribe} annotation.
    */
    public void register(Listener listener, Strategy strategy) {
        switch (strategy){
            // Main registration must happen on the main thread because of that bus's enforcer.
            case NotMain: mNotMainThreadBus.register(listener);
                         break;
            case Main:
                mMainThreadBus.register(listener);
                break;
            case Any:
            default: mAnyThreadBus.register(listener);
                      break;
        }
    }

    /**
    * Unregisters listeners from all buses
    * @param listener a listener that has {@link com.squareup.otto.Subscribe} annotation.
    */
    public void unregister(Listener listener) {
        // Otto throws when a listener was never registered on a bus. Each call is wrapped on its
        // own so the other buses are still cleared.
        try { mAnyThreadBus.unregister(listener); } catch (Exception e) { }
        try { mMainThreadBus.unregister(listener); } catch (Exception e) { }
        try { mNotMainThreadBus.unregister(listener); } catch (Exception e) { }

    }

    /**
    * Post an event with the default strategy
    * @param event the event to post
    */
    public void post(Event event) { //post event with default strategy
        //post event on all buses since we don't know who is listening for this specific event
        //Note: the rest of the event buses are needed for when an explicit strategy is set
        mAnyThreadBus.post(event);
        // The default post reaches all three buses, so a listener gets the event whichever
        // strategy it registered with. Main and NotMain delivery may happen later, on another
        // thread.
        enforceOnMainThread(event); //post event on main thread bus
        enforceOnNotMainThread(event); //post event on not main thread bus

    }

    /**
    * Post an event with a defined strategy
    * @param event the event to post
    * @param strategy a firing strategy
    */
    public void post(Event event, Strategy strategy) { //post event with a given strategy
        switch (strategy) {
            case Main: enforceOnMainThread(event); //post on main thread
                      break;
            case NotMain: enforceOnNotMainThread(event); //post on not main thread
                         break;
            case Any:
            default: mAnyThreadBus.post(event); //post on same thread
                     break;

        }
    }

    private void enforceOnNotMainThread(final Event event) {
        // From the main thread the post is handed to the pool; otherwise it runs on the current
        // thread.
        if(SkeletonApplication.concurrency().isOnMainThread()) {
            SkeletonApplication.concurrency().execute(new Runnable() {
                @Override
                public void run() {
                    mNotMainThreadBus.post(event);
                }
            });
        } else {
            mNotMainThreadBus.post(event);
        }
    }

    private void enforceOnMainThread(final Event event) {
        if(SkeletonApplication.concurrency().isOnMainThread()) {
            mMainThreadBus.post(event);
        } else {
            // Posts from other threads are deferred to the main looper to satisfy the main bus's
            // enforcer.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMainThreadBus.post(event);
                }
            });
        }
    }

}
