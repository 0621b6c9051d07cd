/*
 * Keeps a single crash report file in the app's private files directory. saveCrashReportToFile
 * overwrites it with build and event details plus the stack trace, and crashReportExists tells
 * whether one is waiting. sendCrashReportViaEmail opens a share chooser with the file attached
 * through a FileProvider URI. Recipient, subject and body come from protected methods that
 * subclasses can override.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {

    private static CrashReporter instance;

    /**
     * Created lazily on the first call and reused after that. The file path is looked up from the
     * application context on each use rather than stored.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Writes the crash report to file.
     */
    public void saveCrashReportToFile(Throwable throwable) {

        // Both the formatter and the calendar use UTC, so the crash time reads the same whatever
        // the device's zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(tz);
        String the_date = "CC App Crash Date: " + formatter.format(Calendar.getInstance(tz).getTime());
        String app_oid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String the_sha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String release_version = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built even when no event is selected, but written only when the selected event oid is
        // non-empty.
        String crashEventSelected = "CC Event Oid: " + Event.getSelectedEventOid();

        // Deleting first means each save replaces the previous report, so only the latest crash is
        // kept.
        File crashFile = getCrashFile();
        if (crashFile.exists()) {
            crashFile.delete();
        }

        // Parent directories are created in case the files directory does not exist yet.
        if (crashFile.getParentFile() != null && !crashFile.getParentFile().exists()) {
            crashFile.getParentFile().mkdirs();
        }

        // An IOException while creating or opening the file is swallowed and not reported to the
        // caller. Because the old file was already deleted, a failed save leaves at most an empty
        // file.
        try {
            crashFile.createNewFile();

            PrintWriter pw = new PrintWriter(crashFile);
            pw.println(the_date);
            pw.println(app_oid);
            pw.println(environment);
            pw.println(the_sha);
            pw.println(release_version);
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())){
                pw.println(crashEventSelected);
            }
            // println adds its own line end, so this leaves several blank lines between the header
            // and the stack trace.
            pw.println("\n\n");
            throwable.printStackTrace(pw);
            pw.close();
        } catch (IOException ex) {
        }

    }

    public boolean crashReportExists() {
        File crashFile = getCrashFile();
        return crashFile.exists();
    }

    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    /**
     * Uses local crash report file to send using email intent
     */
    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String email_address = getEmailRecipient();

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // Needed when the context is not an Activity, otherwise startActivity throws; the chooser
        // that is started takes it too.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the app that receives the share read the attached FileProvider URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final File crashFile = getCrashFile();
        // The attachment is added only when a report exists; otherwise the mail carries just the
        // subject and body.
        if (crashFile.exists()) {
            sendIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, "com.pelnenix.appnleXSE4Wwh.file.provider", crashFile));
        }

        // If no app can handle the chooser, a short toast is shown instead of crashing.
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * App-level admins receive the report at their own display email; everyone else sends it to a
     * fixed address.
     */
    protected String getEmailRecipient() {
        String email_address;
        if (User.getInstance().isAdminAtAppLevel()) {
            email_address = User.getInstance().getDisplayEmail();
        } else {
            email_address = "crashreports@example.com";
        }
        return email_address;
    }

    /**
     * The app display name is passed as the format argument of the subject resource; the body is
     * built the same way.
     */
    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
