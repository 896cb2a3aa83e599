/*
 * Holds one forecast day in public fields; the numbers start at 0 and the texts start empty.
 */
package com.cyvarix.webcams;

public class WeatherDay
{
    public int
        precipitation  = 0,
        tempMin        = 0,
        tempMax        = 0,
        windSpeed      = 0,
        windDirection  = 0;

    public String
        date      = "",
        icon      = "",
        descr     = "",
        iconType = "";
}
