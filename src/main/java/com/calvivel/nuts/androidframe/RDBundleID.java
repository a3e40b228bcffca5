/*
 * Holds a public, mutable static bundle identifier string.
 */
package com.calvivel.nuts.androidframe;

class RDBundleID {
    public static String bundleId = "com.calvivel.RealDash";

    public RDBundleID() {
    }
}
