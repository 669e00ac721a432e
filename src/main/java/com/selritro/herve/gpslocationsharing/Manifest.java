/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.selritro.herve.gpslocationsharing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selritro.herve.gpslocationsharing.permission.C2D_MESSAGE";
    }
}
