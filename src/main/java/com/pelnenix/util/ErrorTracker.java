/*
 * Reads the build sha from the application's manifest meta-data, giving null if it cannot be
 * found.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ErrorTracker {

    /**
     * The manifest's application holds the build sha under this meta-data key.
     */
    private static final String BUILD_SHA_KEY = "com.pelnenix.BUILD_SHA";

    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data, and getString gives
            // null for a missing key.
            return info.metaData == null ? null : info.metaData.getString(BUILD_SHA_KEY);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }
}
