/*
 * Tracks rewarded ads per calendar day in the AppRewardedAds preferences as a date string, a
 * counter and the time of the last reward. nextRewardedAds resets the counter to 1 on a new day,
 * setReward increments it, and getNumber reports rewards since that reset.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppRewardedAds {

    private final static String TAG = "___AppRewardedAds";

    private static final String PREF_KEY = "AppRewardedAds";

    private static final String KEY_DATE = "Date";
    private static final String KEY_TIME = "Time";
    private static final String KEY_NUMBER = "Number";

    public static int nextRewardedAds(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREF_KEY, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String sDate = format.format(date);
        // The placeholder never matches a formatted date, so the first call stores today and
        // starts the counter at 1.
        String lastDate = prefs.getString(KEY_DATE, "0000-00-00");
        if (!lastDate.equals(sDate)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DATE, sDate);
            editor.putInt(KEY_NUMBER, 1);
            editor.commit();
        }
        return prefs.getInt(KEY_NUMBER, 1);
    }
    /**
     * Leaves the date unchanged, so a reward counted on a new day before nextRewardedAds runs is
     * wiped when that call resets the counter.
     */
    public static void setReward(Context c) {
        long time = new Date().getTime();
        SharedPreferences prefs = c.getSharedPreferences(PREF_KEY, 0);
        int number = prefs.getInt(KEY_NUMBER, 1);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_TIME, time);
        editor.putInt(KEY_NUMBER, number+1);
        editor.commit();
    }
    public static long getTime(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREF_KEY, 0);
        return prefs.getLong(KEY_TIME, 0);
    }
    public static long getNumber(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREF_KEY, 0);
        // Stored counter minus one: two setReward calls today leave 3, so this returns 2.
        return prefs.getInt(KEY_NUMBER, 1) - 1;
    }

    public static boolean isHidden(Context c) {
        long mod  = getNumber(c);
        int sign = (mod < 0 ? -1 : (mod == 0 ? 0 : 1));
        long time = new Date().getTime() - getTime(c);
        // True for 15 minutes (900,000 ms) after the last reward. With no stored time, the elapsed
        // value equals the current epoch time, so the result is false.
        return (time <= 15*60*1000 || time <= 0);
    }
    public static void reset(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREF_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_DATE);
        editor.remove(KEY_NUMBER);
        editor.remove(KEY_TIME);
        editor.commit();
    }

}
