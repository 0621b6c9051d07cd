/*
 * Writes an error message to the Android log under the given tag.
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
