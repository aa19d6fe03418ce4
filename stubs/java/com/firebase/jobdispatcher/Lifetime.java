/*
 * Stand-in for Firebase JobDispatcher's job lifetimes (the library is not served here). The
 * lifetime is recorded on the Job; this stand-in keeps jobs in memory only, so no job outlives
 * the process.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
