/*
 * Stand-in for Firebase JobDispatcher's entry point (the library is not served here). It hands jobs
 * to its Driver; GooglePlayDriver runs them on this device.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    private final Driver mDriver;

    public FirebaseJobDispatcher(Driver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        return mDriver.schedule(job);
    }

    public int cancel(String tag) {
        return mDriver.cancel(tag);
    }
}
