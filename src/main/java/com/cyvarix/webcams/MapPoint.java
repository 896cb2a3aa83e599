/*
 * Plain holder for a map position with an integer zoom level.
 */
package com.cyvarix.webcams;

public class MapPoint
{
  public double latitude;

  public double longitude;

  public int    zoomLevel;
}
