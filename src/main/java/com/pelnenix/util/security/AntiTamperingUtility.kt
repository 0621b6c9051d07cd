/*
 * Warns the user when the running app's package name lacks an expected prefix or the build is
 * debuggable. startDetection takes the Application from an Activity, wasApplicationTamperedWith
 * combines the two public checks, and only a failure shows a dialog.
 */
package com.pelnenix.util.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.pm.ApplicationInfo

import com.pelnenix.bearing.R

object AntiTamperingUtility {
    fun verifyPackageNameValid(packageName: String): Boolean {
        // Prefix match, so longer package names that begin with this text also pass.
        return packageName.startsWith("com.pelnenix.appnleXSE4Wwh")
    }

    fun verifyDebuggableFlagOff(applicationInfo: ApplicationInfo): Boolean {
        // Masks only the debuggable bit; other flags don't affect the result.
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0
    }

    // Tampered when the package name is foreign or the build is debuggable
    private fun wasApplicationTamperedWith(application: Application): Boolean {
        val packageName = application.packageName
        if (verifyPackageNameValid(packageName)) {
            val appInfo = application.applicationInfo
            if (verifyDebuggableFlagOff(appInfo)) {
                return false
            }
        }
        return true
    }

    private fun triggerTamperingAlert(activity: Activity) {
        // Non-cancelable, so back press or outside touch won't close it; only OK does.
        AlertDialog.Builder(activity)
            .setTitle(R.string.security_anti_tampering_alert_title)
            .setMessage(R.string.security_anti_tampering_alert_message)
            .setCancelable(false)
            .setNegativeButton(
                R.string.universal_ok
            ) { dialog, _ -> dialog.dismiss() }
            .setOnCancelListener { dialog -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * Lets Java callers invoke this as a static method.
     */
    @JvmStatic
    fun startDetection(activity: Activity?) {
        // A null activity is silently ignored, since the dialog needs one.
        if (activity != null) {
            val application = activity.application
            if (wasApplicationTamperedWith(application)) {
                triggerTamperingAlert(activity)
            }
        }
    }
}
