package com.cyvarix.webcams;

public class Weather
{
    public int
        precipitation  = 0,
        temp_min        = 0,
        temp_max        = 0,
        wind_speed      = 0,
        wind_direction  = 0;

    public String
        date      = "",
        icon      = "",
        descr     = "",
        icon_type = "";
}
