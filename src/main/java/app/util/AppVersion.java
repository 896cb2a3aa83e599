/*
 * Reads this app's own package record to give its version name and code. Both getters share one
 * PackageManager lookup by package name and pass on NameNotFoundException.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class AppVersion {

    private AppVersion() {
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return info(context).versionName;
    }

    public static long getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = info(context);
        // From API 28 the long version code is read; older releases only have the int versionCode
        // field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static PackageInfo info(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
