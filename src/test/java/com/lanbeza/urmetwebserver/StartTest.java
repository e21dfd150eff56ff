/*
 * Checks MainActivity's start-up under Robolectric. A fresh start requests Wi-Fi and location
 * permissions before any dialog. After the permission answer it shows SplashScreenDialog, and the
 * start wizard then replaces it. The welcome dialog's checkbox is saved as the default preference
 * pref_key_do_not_ask and decides whether later launches show the dialog.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    @Test
    public void freshStartAsksPermissionsThenShowsSplashThenStartWizard() throws Exception {
        // setup() drives the activity through to resumed, and idling runs any work it posts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)));
        // No dialog may appear while the permission request is still unanswered.
        assertNull(ShadowDialog.getLatestDialog());

        // Request code 1 with empty arrays delivers an answer to the request; the test relies only
        // on that arrival, not on any grant.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        AppRun.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SplashScreenDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The wizard appears some time after the splash, so the test waits for it instead of
        // idling once.
        AppRun.waitFor(() -> AppRun.fragment(activity, StartWizardDialogFragment.class) != null);
        assertNotNull(AppRun.fragment(activity, StartWizardDialogFragment.class));
        // By then the first shown dialog, the splash, is no longer showing.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void welcomeDialogIsSkippedOnceDoNotShowAgainIsTicked() throws Exception {
        MainActivity activity = AppRun.launch().get();
        WelcomeDialogFragment welcome = AppRun.fragment(activity, WelcomeDialogFragment.class);
        ((CheckBox) welcome.getView().findViewById(R.id.checkbox)).setChecked(true);
        AppRun.click(welcome.getView(), R.id.positive_button);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("pref_key_do_not_ask", false));
        // The next launch in the same test must read the saved preference and skip the welcome
        // dialog.
        activity.finish();

        assertNull(AppRun.fragment(AppRun.launch().get(), WelcomeDialogFragment.class));
    }

    @Test
    public void welcomeDialogComesBackWhenNotTicked() throws Exception {
        MainActivity activity = AppRun.launch().get();
        AppRun.click(AppRun.fragment(activity, WelcomeDialogFragment.class).getView(), R.id.positive_button);
        activity.finish();

        // Without the tick the preference stays unset, so the welcome dialog shows again.
        assertNotNull(AppRun.fragment(AppRun.launch().get(), WelcomeDialogFragment.class));
    }
}
