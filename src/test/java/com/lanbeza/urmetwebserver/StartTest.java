package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshStartAsksPermissionsThenShowsSplashThenStartWizard() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = c.get();
        System.out.println("perm " + shadowOf(a).getLastRequestedPermission());
        shadowOf(RuntimeEnvironmentHolder.app()).grantPermissions(
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CHANGE_WIFI_STATE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("frag " + f);
    }
}
class RuntimeEnvironmentHolder { static android.app.Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); } }
