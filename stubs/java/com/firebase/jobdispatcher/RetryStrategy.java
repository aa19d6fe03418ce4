/*
 * Stand-in for Firebase JobDispatcher's retry strategy (the library is not served here): how long
 * to wait before rerunning a job whose JobService asked for a reschedule in jobFinished.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final int RETRY_POLICY_EXPONENTIAL = 1;

    /**
     * Waits 30 s before the first retry, doubling each time up to 3600 s.
     */
    public static final RetryStrategy DEFAULT_EXPONENTIAL =
            new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);

    private final int mPolicy;
    private final int mInitialBackoff;
    private final int mMaximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        mPolicy = policy;
        mInitialBackoff = initialBackoff;
        mMaximumBackoff = maximumBackoff;
    }

    public int getPolicy() {
        return mPolicy;
    }

    public int getInitialBackoff() {
        return mInitialBackoff;
    }

    public int getMaximumBackoff() {
        return mMaximumBackoff;
    }

    /**
     * @param retries how many times the job has already been retried (0 for the first retry)
     */
    long getBackoffMillis(int retries) {
        long seconds = mInitialBackoff;
        for (int i = 0; i < retries && seconds < mMaximumBackoff; i++) {
            seconds *= 2;
        }
        return Math.min(seconds, mMaximumBackoff) * 1000L;
    }
}
