/*
 * Stores the application context in a static field for code that has no Context of its own, and
 * during onCreate installs a process-wide crash handler that chains to the one it replaces.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The Application. Keeps the application context and saves a crash report for every uncaught
 * exception before handing it on to the handler that was there before.
 */
public class ApplicationDelegate extends Application
{
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        context = getApplicationContext();

        // Read before the replacement is installed, so the new handler can pass each crash on; if
        // nothing was installed before, the crash stops after the report is saved.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.getInstance().saveCrashReportToFile(throwable);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
