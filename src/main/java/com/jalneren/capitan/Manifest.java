/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant under Manifest.permission.
 */
package com.jalneren.capitan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalneren.capitan.permission.C2D_MESSAGE"; 
    }
}
