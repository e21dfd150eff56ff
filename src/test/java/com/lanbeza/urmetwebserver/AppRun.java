package com.lanbeza.urmetwebserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app as the host does: permissions granted, MainActivity launched, the splash waited out. */
final class AppRun {
    private AppRun() {
    }

    static ActivityController<MainActivity> launch() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        waitOutSplash();
        return controller;
    }

    /** The 3 s splash of a (re)created MainActivity. */
    static void waitOutSplash() throws InterruptedException {
        Thread.sleep(3000);
        // the splash timer's thread posts its work to the main thread: a busy machine may run it late
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        idle();
    }

    /** launch(), with the welcome dialog of a first start closed. */
    static MainActivity launchPastWelcome() throws InterruptedException {
        MainActivity activity = launch().get();
        WelcomeDialogFragment welcome = fragment(activity, WelcomeDialogFragment.class);
        if (welcome != null) click(welcome.getView(), R.id.positive_button);
        return activity;
    }

    /** A tap on a row of the drawer's menu. */
    static void menu(MainActivity activity, MainMenu.MenuOptions option) {
        ListView list = fragment(activity, MainMenu.class).getView().findViewById(R.id.menu_entries);
        list.performItemClick(list.getAdapter().getView(option.ordinal(), null, list), option.ordinal(), option.ordinal());
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run out: a device scrolls it on each drawn frame. */
    static void settleDrawer(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            drawer.computeScroll();
        }
        idle();
    }

    /** Lets background work (AsyncTasks, the splash timer) finish, then runs what it posted. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** The app's singletons live as long as the process: each run starts without them. */
    static void reset() throws Exception {
        SplashScreenDialog.destroy();
        Field instance = DataManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
