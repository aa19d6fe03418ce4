/*
 * Stand-in for Firebase JobDispatcher's Job and its Builder (the library is not served here). A
 * Job says which JobService to start, under which tag, when (trigger) and how to retry.
 */
package com.firebase.jobdispatcher;

public final class Job {

    private final String mTag;
    private final Class<? extends JobService> mService;
    private final JobTrigger mTrigger;
    private final boolean mRecurring;
    private final int mLifetime;
    private final boolean mReplaceCurrent;
    private final RetryStrategy mRetryStrategy;
    private final int[] mConstraints;

    private Job(Builder builder) {
        mTag = builder.mTag;
        mService = builder.mService;
        mTrigger = builder.mTrigger;
        mRecurring = builder.mRecurring;
        mLifetime = builder.mLifetime;
        mReplaceCurrent = builder.mReplaceCurrent;
        mRetryStrategy = builder.mRetryStrategy;
        mConstraints = builder.mConstraints;
    }

    public String getTag() {
        return mTag;
    }

    public Class<? extends JobService> getService() {
        return mService;
    }

    public JobTrigger getTrigger() {
        return mTrigger;
    }

    public boolean isRecurring() {
        return mRecurring;
    }

    public int getLifetime() {
        return mLifetime;
    }

    public boolean shouldReplaceCurrent() {
        return mReplaceCurrent;
    }

    public RetryStrategy getRetryStrategy() {
        return mRetryStrategy;
    }

    public int[] getConstraints() {
        return mConstraints;
    }

    public static final class Builder {
        private String mTag;
        private Class<? extends JobService> mService;
        private JobTrigger mTrigger = Trigger.NOW;
        private boolean mRecurring = false;
        private int mLifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean mReplaceCurrent = false;
        private RetryStrategy mRetryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] mConstraints = new int[0];

        Builder() {
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            mLifetime = lifetime;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            mConstraints = constraints;
            return this;
        }

        /**
         * Only a missing tag or service is rejected here, with IllegalArgumentException; the real
         * Builder.build runs the dispatcher's ValidationEnforcer, which checks the job more fully
         * and throws its own ValidationException.
         */
        public Job build() {
            if (mTag == null || mService == null) {
                throw new IllegalArgumentException("A job needs a tag and a service");
            }
            return new Job(this);
        }
    }
}
