/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.calberio.brobet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calberio.brobet.permission.C2D_MESSAGE";
    }
}
