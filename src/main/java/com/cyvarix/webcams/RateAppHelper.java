/*
 * Decides when to ask the user to rate the app and shows that request. checkAndPrompt counts its
 * calls and stores the time of the first call in the "RateApp" preferences, then opens the dialog
 * from showRateDialog once either limit is reached. Every way of closing that dialog sets
 * "isRated", and after that checkAndPrompt returns at once.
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

public class RateAppHelper {
    public static void checkAndPrompt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
        boolean isRated = prefs.getBoolean("isRated", false);
        if (isRated) return;

        SharedPreferences.Editor editor = prefs.edit();

        // Each call counts as one launch, so the first call on a fresh install stores 1.
        long launches = prefs.getLong("Launches", 0) + 1;
        editor.putLong("Launches", launches);

        long startTimestamp = prefs.getLong("startTimestamp", 0);
        // A zero timestamp means no call has stored one yet, so the first call starts the
        // seven-day window.
        if (startTimestamp == 0) {
            startTimestamp = System.currentTimeMillis();
            editor.putLong("startTimestamp", startTimestamp);
        }

        // commit writes synchronously, so the new count is on disk before any dialog appears.
        editor.commit();

        // Seven days is 604,800,000 ms, which still fits in an int. The prompt shows on the tenth
        // call, or on any later call made a week after the first, whichever comes first.
        if (launches >= 10 || System.currentTimeMillis() >= startTimestamp + (1000 * 60 * 60 * 24 * 7)) {
            showRateDialog(context);
        }
    }

    public static void showRateDialog(final Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.rate_title);
        dialog.setMessage(R.string.rate_message);

        dialog.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // If no app handles the market URI, the error is only logged and the request is
                // still marked as done below.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Log.e("___RateAppHelper", "No app opens the store link", e);
                }

                SharedPreferences prefs = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isRated", true);
                editor.commit();
            }
        });

        dialog.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                SharedPreferences prefs = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isRated", true);
                editor.commit();
            }
        });

        // Cancelling with the back key or a touch outside also counts, so the dialog is not shown
        // again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                SharedPreferences prefs = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isRated", true);
                editor.commit();
            }
        });

        dialog.create().show();
    }
}
