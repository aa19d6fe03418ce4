/*
 * Exposes one permission name string under a nested permission class.
 */
package com.elrorel.booyah;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elrorel.booyah.permission.C2D_MESSAGE";
    }
}
