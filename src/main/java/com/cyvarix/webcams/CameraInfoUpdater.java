/*
 * Applies a finished CameraInfoLoader's results to its camera's page on the main thread. Each
 * group of views is touched only when its handle on the Webcam is non-null, so a page destroyed
 * while the request ran is skipped.
 */
package com.cyvarix.webcams;

import android.view.View;

import app.util.NumberFormatter;

class CameraInfoUpdater implements Runnable
{
    final CameraInfoLoader loader;

    CameraInfoUpdater(CameraInfoLoader loader)
    {
        this.loader = loader;
    }

    @Override
    public void run()
    {
        // Sets the like icon, colour and count from the loaded values, then enables the button
        // that the like click had disabled.
        if (loader.camera.likeButton != null)
        {
            if (loader.camera.liked)
            {
                loader.camera.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bookmark,0,0,0);
                loader.camera.likeButton.setTextColor(0xFF00CE7D);
            }
            else
            {
                loader.camera.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like,0,0,0);
                loader.camera.likeButton.setTextColor(0xFFFFFFFF);
            }
            loader.camera.likeButton.setText(NumberFormatter.formatCount(loader.camera.likes) + " " + loader.activity.getResources().getString(R.string.camera_likes));
            loader.camera.likeButton.setEnabled(true);
        }

        // temperatureText and weatherIcon are bound and cleared together with weatherLayout in
        // instantiateItem and destroyItem, so this one check covers temperatureText as well.
        if (loader.camera.weatherLayout != null)
        {
            if (loader.camera.weatherDays.size() == 0)
            {
                loader.camera.weatherLayout.setVisibility(View.GONE);
            }
            else
            {
                WeatherDay day = loader.camera.weatherDays.get(0);

                // Shows the first day's maximum, either as stored or converted by
                // WeatherActivity.celsiusToFahrenheit, followed by the unit string.
                if (WeatherActivity.tempUnit.equals("c"))
                    loader.camera.temperatureText.setText(day.tempMax + "" + loader.activity.getResources().getString(R.string.weather_temperature_celsius_units));
                else
                    loader.camera.temperatureText.setText(WeatherActivity.celsiusToFahrenheit(day.tempMax) + "" + loader.activity.getResources().getString(R.string.weather_temperature_fahrenheit_units));

                if (loader.camera.weatherIcon != null && day.iconType != null)
                    loader.activity.setWeatherIcon(loader.camera.weatherIcon, day.iconType);

                loader.camera.weatherLayout.setVisibility(View.VISIBLE);
            }
        }

        // Shows or hides the history button from hasHistory as the loader left it.
        if (loader.camera.historyButton != null)
        {
            if (loader.camera.hasHistory)
                loader.camera.historyButton.setVisibility(View.VISIBLE);
            else
                loader.camera.historyButton.setVisibility(View.GONE);
        }
    }
}
