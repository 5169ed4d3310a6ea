/*
 * Asks the package manager for the activities that answer the home intent (ACTION_MAIN with
 * CATEGORY_HOME, default matches only) and returns true when one belongs to the package that
 * MyAccessibilityService last recorded.
 */
package com.priravan.dogsibawigetmaker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Tells whether the foreground app that MyAccessibilityService last saw is a home screen.
 */
public class DetectHomeScreen {

    static boolean isHomeRunning(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // A null sPackageName never equals a package name, so the result is false before any
            // event.
            if (info.activityInfo.packageName.equals(MyAccessibilityService.sPackageName)) {
                return true;
            }
        }
        return false;
    }
}
