/*
 * Returns an identifier for the device, preferring the telephony identifier and falling back to
 * the Settings.Secure ANDROID_ID. If READ_PHONE_STATE is not granted, the method only starts the
 * permission request and returns null, so the caller must call it again after the user grants it.
 */
package com.cyvarix.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class Device {

    private final static String TAG = "___Device";

    /**
     * Request code sent with the permission request, so the activity's permission result callback
     * can tell this request apart.
     */
    public final static int REQUEST_CODE_DEVICE_ID = 18;

    private static String permissions[] = { Manifest.permission.READ_PHONE_STATE };

    public static String getDeviceUID(AppCompatActivity context) {
        String deviceUID = null;
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_DEVICE_ID);
        }
        else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceUID = tm.getImei();
                }
                else {
                    deviceUID = tm.getDeviceId();
                }
            }
            catch (SecurityException e) {
                Log.e(TAG, "getDeviceUID SecurityException", e);
            }
            // Reached when the telephony lookup returned null or threw SecurityException;
            // ANDROID_ID is used instead.
            if ( deviceUID == null ) {
                deviceUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceUID;
    }

    public static String getAndroidID(AppCompatActivity context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
