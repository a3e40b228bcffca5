/*
 * App-wide constants.
 */
package com.calvivel.nuts.androidframe;

public class Global {
    /** Name of the engine library that NutsAndroidActivity loads (libnuts.so). */
    public static final String app_name = "nuts";
}
