/*
 * Starts LaunchActivity under Robolectric and checks when the tampering alert appears: not for the
 * normal app, but for a debuggable build or a different package name. Each alert check expects the
 * same non-cancelable dialog with a fixed title and message.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The app installed under a name that is not its own. */
    public static class ForeignApplication extends ApplicationDelegate {
        @Override
        public String getPackageName() {
            // Only the reported package name differs from the real app, so this isolates the
            // package check.
            return "com.example.copy";
        }
    }

    @Test
    public void startsFromManifestWithoutTamperingAlert() {
        // Shows the manifest names ApplicationDelegate, so its onCreate has run before the
        // activity starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationDelegate);
        assertNotNull(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void debuggableBuildShowsTamperingAlert() {
        // Set before the launch, because detection reads the flag while LaunchActivity is being
        // created.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTamperingAlertShown();
    }

    @Test
    @Config(application = ForeignApplication.class)
    public void foreignPackageNameShowsTamperingAlert() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTamperingAlertShown();
    }

    /**
     * Inspects the most recent dialog, so it must run right after the launch that should raise it.
     */
    private void assertTamperingAlertShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertFalse(shadow.isCancelable());
        assertEquals("Security warning", shadow.getTitle().toString());
        assertEquals("This copy of the app has been modified or is running in debug mode.",
                shadow.getMessage().toString());
    }
}
