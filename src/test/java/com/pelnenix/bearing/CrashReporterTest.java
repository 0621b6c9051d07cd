/*
 * Checks what CrashReporter writes when an uncaught exception reaches the handler
 * ApplicationDelegate installs, and what it sends at launch: the report header, the chooser and
 * send intents, the admin's recipient, and a toast when no email app exists. Event and User are
 * static, so tearDown resets them.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.LaunchActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CrashReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
        User.getInstance().setDisplayEmail(null);
    }

    /**
     * Calls the installed default handler as the runtime would, then reads crash_report.txt from
     * the files directory.
     */
    private String crash(String message) throws Exception {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException(message));
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }

    @Test
    public void uncaughtExceptionKeepsReportAndGoesOnToEarlierHandler() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Installed before onCreate runs again, so the delegate captures it as the earlier handler
        // and handedOn records what is passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        application.onCreate();
        assertFalse(CrashReporter.getInstance().crashReportExists());

        String report = crash("first");
        assertTrue(CrashReporter.getInstance().crashReportExists());
        assertTrue(report.startsWith("CC App Crash Date: "));
        // The header lines come in a fixed order; the Event Oid line is left out while no event is
        // selected.
        assertTrue(report.contains(" UTC\nCC App Oid: appnleXSE4Wwh\nCC Build Environment: production\n"
                + "CC Build Sha: local\nCC Release Version: 1.0\n"));
        assertFalse(report.contains("CC Event Oid"));
        assertTrue(report.contains("IllegalStateException: first"));
        assertEquals("first", handedOn[0].getMessage());

        Event.setSelectedEventOid("e1");
        report = crash("second");
        // A selected event's oid follows the release version, and the missing first message shows
        // each report replaces the file rather than adding to it.
        assertTrue(report.contains("CC Release Version: 1.0\nCC Event Oid: e1\n"));
        assertFalse(report.contains("first"));
    }

    @Test
    public void keptReportIsOfferedByEmailAtLaunch() {
        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("boom"));
        Robolectric.buildActivity(LaunchActivity.class).setup();

        // The send intent is wrapped in a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[]{"crashreports@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bearing "));
        // The attachment is a content URI for the same file crash() reads.
        assertEquals(Uri.parse("content://com.pelnenix.appnleXSE4Wwh.file.provider/files/crash_report.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // An app-level admin gets the report at their own display email instead of the default
        // recipient.
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.org");
        CrashReporter.getInstance().sendCrashReportViaEmail();
        send = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"admin@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void noEmailAppShowsToast() {
        // With checkActivities on, startActivity fails when nothing can handle the intent;
        // CrashReporter then shows a toast and starts nothing.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
