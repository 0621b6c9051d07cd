/*
 * Tamper detection runs first on every launch, then any report left by an earlier crash is offered
 * for sending.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Bundle;

import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.security.AntiTamperingUtility;

/**
 * The launcher. Checks for tampering and offers a kept crash report for sending.
 */
public class LaunchActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AntiTamperingUtility.startDetection(this);

        // The report file comes from saveCrashReportToFile, which the handler in
        // ApplicationDelegate calls on each uncaught exception.
        if (CrashReporter.getInstance().crashReportExists()) {
            CrashReporter.getInstance().sendCrashReportViaEmail();
        }
    }
}
