/*
 * Stand-in for Firebase JobDispatcher's trigger factory (the library is not served here).
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    public static final JobTrigger.ImmediateTrigger NOW = new JobTrigger.ImmediateTrigger();

    private Trigger() {
    }

    /**
     * @param windowStart earliest run, in seconds from scheduling
     * @param windowEnd   latest run, in seconds from scheduling
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Invalid execution window: " + windowStart + ", " + windowEnd);
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
