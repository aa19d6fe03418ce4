/*
 * Stand-in for Firebase JobDispatcher's Driver (the library is not served here): the backend that
 * really schedules and cancels jobs. See GooglePlayDriver.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    int schedule(Job job);

    int cancel(String tag);
}
