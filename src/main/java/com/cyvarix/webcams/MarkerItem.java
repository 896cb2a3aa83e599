/*
 * Plain holder pairing a latitude and longitude position with an integer count.
 */
package com.cyvarix.webcams;

public class MarkerItem {

    // N
    public double latitude;
    // E
    public double longitude;

    public int count;

}
