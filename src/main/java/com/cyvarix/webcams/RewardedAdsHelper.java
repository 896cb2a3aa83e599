/*
 * Keeps a daily view counter and the time of the last view in the "AppRewardedAds" preferences.
 * recordView stores the time and adds one to "Number". getDailyNumber resets "Number" to 1 when
 * the stored date is not today. shouldShowAd reads both values through getNumber and getTime2.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RewardedAdsHelper {

	public static long getNumber(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppRewardedAds", 0);

		/* The stored number minus one. */
		return prefs.getInt("Number", 1) - 1;
	}

	public static long getTime2(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppRewardedAds", 0);

		return prefs.getLong("Time", 0);
	}

	public static boolean shouldShowAd(Context context) {
		if (AppSettings.adsDisabled) return true;

		// getNumber is negative only when the stored Number is 0 or less; with nothing stored it
		// is 0.
		if (getNumber(context) < 0) return true;

		/* Get current time */
		Date d = new Date();
		long ts = d.getTime();

		/* Ads stay hidden for 15 minutes after a view */
		ts = ts - getTime2(context);
		// A view recorded 10 minutes ago gives 600,000 ms, which is under the 900,000 ms limit, so
		// this returns true. A stored time later than now gives a negative difference and also
		// returns true.
		if (ts <= (1000 * 60 * 15) || ts <= 0) return true;

		return false;
	}

	public static int getDailyNumber(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AppRewardedAds", 0);

		/* Check the date. */
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(d);

		// The default date never equals today, so the first call stores today's date and a Number
		// of 1.
		String storedDate = prefs.getString("Date", "0000-00-00");
		if (!storedDate.equals(today)) {
			/* Update the date. */
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Date", today);
			editor.putInt("Number", 1);
			editor.commit();
		}

		return prefs.getInt("Number", 1);
	}

	public static void recordView(Context context) {
		/* Get current time */
		Date d = new Date();
		long ts = d.getTime();

		SharedPreferences prefs = context.getSharedPreferences("AppRewardedAds", 0);
		int i = prefs.getInt("Number", 1);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("Time", ts);
		editor.putInt("Number", i + 1);
		editor.commit();
	}
}
