/*
 * Fetches one camera's details on a worker thread and writes them straight onto its Webcam: like
 * state and count, up to 24 history URLs, and a list of weather days. A successful parse sets
 * loadState to DONE, and the result is otherwise left as it was. After every attempt,
 * CameraInfoUpdater is posted to the main thread to copy the fields into any views still bound to
 * the camera.
 */
package com.cyvarix.webcams;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HttpUtil;

/**
 * Started by CameraActivity.requestCameraInfo after it has set loadState to LOADING. The URL may
 * carry an action such as "&like".
 */
class CameraInfoLoader extends Thread
{
    /**
     * Read later by CameraInfoUpdater, which reaches the camera and the activity through these
     * fields.
     */
    final Webcam camera;
    final String url;
    final CameraActivity activity;

    CameraInfoLoader(final CameraActivity activity, final String url, final Webcam webcam)
    {
        this.activity = activity;
        this.url = url;
        this.camera = webcam;
    }

    @Override
    public void run()
    {
        // The response body is decoded with the AES mode of HttpUtil.fetch.
        String response = HttpUtil.fetch(activity, url, HttpUtil.DecodeMode.AES);

        if (response == null || response.length() == 0)
        {
            // An empty answer is retried once against a second host.
            String urlAlt = url.replace("https://api.camhub.example", "https://203.0.113.10");
            response = HttpUtil.fetch(activity, urlAlt, HttpUtil.DecodeMode.AES);
        }

        // If both attempts return nothing, the Webcam is left as it was, loadState stays LOADING,
        // and the updater still runs with the old values.
        if (response != null && response.length() > 0)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(response);

                // Reset before the check, so a missing or non-1 is_like means not liked. For
                // example, {"is_like":1,"likes":12} gives liked true and likes 12.
                camera.liked = false;
                if (jsonObject.has("is_like") && jsonObject.getInt("is_like") == 1)
                {
                    camera.liked = true;
                }
                // A missing likes key throws, and the outer catch skips the rest of the parse.
                // liked has already been updated at that point, and loadState does not reach DONE.
                camera.likes = jsonObject.getInt("likes");

                // Keys history_utc_0 to history_utc_23 are each optional. Absent keys keep their
                // earlier URL, and hasHistory is only ever set to true here, never cleared.
                if (jsonObject.has("history_utc_0"))
                {
                    camera.historyUrl0 = jsonObject.getString("history_utc_0");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_1"))
                {
                    camera.historyUrl1 = jsonObject.getString("history_utc_1");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_2"))
                {
                    camera.historyUrl2 = jsonObject.getString("history_utc_2");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_3"))
                {
                    camera.historyUrl3 = jsonObject.getString("history_utc_3");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_4"))
                {
                    camera.historyUrl4 = jsonObject.getString("history_utc_4");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_5"))
                {
                    camera.historyUrl5 = jsonObject.getString("history_utc_5");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_6"))
                {
                    camera.historyUrl6 = jsonObject.getString("history_utc_6");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_7"))
                {
                    camera.historyUrl7 = jsonObject.getString("history_utc_7");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_8"))
                {
                    camera.historyUrl8 = jsonObject.getString("history_utc_8");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_9"))
                {
                    camera.historyUrl9 = jsonObject.getString("history_utc_9");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_10"))
                {
                    camera.historyUrl10 = jsonObject.getString("history_utc_10");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_11"))
                {
                    camera.historyUrl11 = jsonObject.getString("history_utc_11");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_12"))
                {
                    camera.historyUrl12 = jsonObject.getString("history_utc_12");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_13"))
                {
                    camera.historyUrl13 = jsonObject.getString("history_utc_13");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_14"))
                {
                    camera.historyUrl14 = jsonObject.getString("history_utc_14");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_15"))
                {
                    camera.historyUrl15 = jsonObject.getString("history_utc_15");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_16"))
                {
                    camera.historyUrl16 = jsonObject.getString("history_utc_16");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_17"))
                {
                    camera.historyUrl17 = jsonObject.getString("history_utc_17");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_18"))
                {
                    camera.historyUrl18 = jsonObject.getString("history_utc_18");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_19"))
                {
                    camera.historyUrl19 = jsonObject.getString("history_utc_19");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_20"))
                {
                    camera.historyUrl20 = jsonObject.getString("history_utc_20");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_21"))
                {
                    camera.historyUrl21 = jsonObject.getString("history_utc_21");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_22"))
                {
                    camera.historyUrl22 = jsonObject.getString("history_utc_22");
                    camera.hasHistory = true;
                }
                if (jsonObject.has("history_utc_23"))
                {
                    camera.historyUrl23 = jsonObject.getString("history_utc_23");
                    camera.hasHistory = true;
                }

                // Cleared before parsing, so a reply without "weather" leaves the page with no
                // weather shown.
                camera.weatherDays.clear();

                if (jsonObject.has("weather"))
                {
                    // Its own try block means a bad weather array keeps the days parsed so far,
                    // and the camera still reaches DONE.
                    try
                    {
                        JSONArray jsonArray = jsonObject.getJSONArray("weather");
                        for (int i=0;i<jsonArray.length();i++)
                        {
                            WeatherDay day = new WeatherDay();
                            JSONObject jsonInnerObject = (JSONObject)jsonArray.get(i);
                            // An entry without "date" is still added as an empty WeatherDay. descr
                            // and precipitation are read but not kept, so a missing one throws and
                            // ends the weather parse.
                            if (jsonInnerObject.has("date"))
                            {
                                day.date = jsonInnerObject.getString("date");
                                day.icon = jsonInnerObject.getString("icon");
                                jsonInnerObject.getString("descr");
                                day.tempMin = jsonInnerObject.getInt("temp_min");
                                day.tempMax = jsonInnerObject.getInt("temp_max");
                                day.windSpeed = jsonInnerObject.getInt("wind_speed");
                                day.windDirection = jsonInnerObject.getInt("wind_direction");
                                jsonInnerObject.getInt("precipitation");
                                day.iconType = jsonInnerObject.getString("icon_type");
                            }

                            camera.weatherDays.add(day);
                        }
                    }
                    catch(Exception ex)
                    {
                        Log.e("___CameraActivity", "Exception", ex);
                    }
                }

                // Reached only when the main fields parsed, whatever happened to the weather.
                camera.loadState = Webcam.LoadState.DONE;
            }
            catch(Exception ex)
            {
                Log.e("___CameraActivity", "Exception", ex);
                // A JSON failure is logged and also reported to the server as "error_json" through
                // HttpUtil.sendStats.
                HttpUtil.sendStats(activity, "error_json");
            }
        }

        // Posted after every attempt, successful or not, so a like button disabled by a click is
        // enabled again.
        activity.runOnUiThread(new CameraInfoUpdater(this));
    }
}
