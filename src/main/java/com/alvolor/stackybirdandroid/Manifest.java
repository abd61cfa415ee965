/*
 * Exposes a permission name string as a constant for code references.
 */
package com.alvolor.stackybirdandroid;

public final class Manifest {
    public static final class permission {
        /**
         * The value is this package's name followed by a permission suffix.
         */
        public static final String C2D_MESSAGE = "com.alvolor.stackybirdandroid.permission.C2D_MESSAGE";
    }
}
