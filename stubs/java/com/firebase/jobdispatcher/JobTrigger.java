/*
 * Stand-in for Firebase JobDispatcher's triggers (the library is not served here): when a job may
 * run. Made through Trigger.
 */
package com.firebase.jobdispatcher;

public class JobTrigger {

    JobTrigger() {
    }

    /**
     * Runs as soon as possible.
     */
    public static final class ImmediateTrigger extends JobTrigger {
        ImmediateTrigger() {
        }
    }

    /**
     * Runs within [windowStart, windowEnd] seconds from scheduling.
     */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int mWindowStart;
        private final int mWindowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            mWindowStart = windowStart;
            mWindowEnd = windowEnd;
        }

        public int getWindowStart() {
            return mWindowStart;
        }

        public int getWindowEnd() {
            return mWindowEnd;
        }
    }
}
