/*
 * Holds one permission name string, C2D_MESSAGE, in a nested class.
 */
package com.samsung.android.sdk.iap.lib;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.swayteam.svol.permission.C2D_MESSAGE";
    }
}
