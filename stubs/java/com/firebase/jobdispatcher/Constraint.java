/*
 * Stand-in for Firebase JobDispatcher's run constraints (the library is not served here).
 * Constraints are recorded on the Job; this device is treated as meeting them (it counts as being
 * on an unmetered network).
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;

    private Constraint() {
    }
}
