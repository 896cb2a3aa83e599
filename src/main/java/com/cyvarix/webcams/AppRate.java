/*
 * Counts app launches and the first-launch time in the RateApp preferences, and shows a rating
 * dialog once enough launches or days have passed. appLaunched is meant to run on each launch and
 * returns at once after the isRated flag is set. Rating, declining or pressing back all set that
 * flag, so after any choice in the dialog the prompt does not return unless the preferences are
 * cleared.
 */
package com.cyvarix.webcams;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AppRate {

    private final static String TAG = "___AppRate";

    private static final String PREF_KEY = "RateApp";

    private static final String KEY_LAUNCHES = "Launches";
    private static final String KEY_START_TIMESTAMP = "startTimestamp";
    private static final String KEY_IS_RATED = "isRated";

    private static final int DAYS_UNTIL_PROMPT = 7;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        if (prefs.getBoolean(KEY_IS_RATED, false)) return;

        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        Long launchCount = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        editor.putLong(KEY_LAUNCHES, launchCount);

        // Get date of first launch
        Long startDate = prefs.getLong(KEY_START_TIMESTAMP, 0);
        // A stored 0 means there was no earlier launch, so the current time is saved once and kept
        // on later launches.
        if ( startDate == 0 ) {
            startDate = System.currentTimeMillis();
            editor.putLong(KEY_START_TIMESTAMP, startDate);
        }

        // Saved before the threshold check, so the new count persists whether or not the dialog
        // shows; commit writes synchronously.
        editor.commit();

        // The dialog shows when either limit is reached. For example, the 10th launch shows it at
        // once, and so does any launch 7 days after the first. Before both points, both checks
        // pass and the method returns.
        if ( launchCount < LAUNCHES_UNTIL_PROMPT ) {
            // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, which fits in int arithmetic and is then
            // added to the long start time.
            if ( System.currentTimeMillis() < startDate + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) ) {
                return;
            }
        }

        showRateDialog(mContext);
    }

    public static void showRateDialog(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);

        builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the store page for this package through a market: URI. When no
                    // installed app handles it, the error is only logged and the app is still
                    // marked as rated.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app opens the store link", e);
                }
                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });

        builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });

        //Cancel listener for pressing back button
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });

        builder.create().show();
    }

}
