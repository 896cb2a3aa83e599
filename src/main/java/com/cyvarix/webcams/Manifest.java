/*
 * Holds the custom MAPS_RECEIVE permission name as a string constant.
 */
package com.cyvarix.webcams;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.cyvarix.webcams.permission.MAPS_RECEIVE";
    }
}
