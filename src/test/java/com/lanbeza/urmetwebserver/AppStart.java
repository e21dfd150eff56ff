/*
 * Starts the panel and account-manager servers with arguments read from system properties,
 * launches MainActivity as AppRun.launch does, and writes the screen to PNG files twice: once with
 * the first start's welcome dialog up, and once after its positive button has moved on to the
 * wizard. The screenshot step paints the activity's window and then every dialog still showing on
 * top of it, so dialogs appear in the image.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.AccountManagerServer;
import standin.PanelWebServer;

/**
 * The start command (see README): launches the app as a fresh install with the stand-ins running,
 * waits the splash out and writes the screen to PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The property value is split on single spaces, so the default "80" becomes a one-element
        // argument array, and a value with spaces passes several arguments.
        PanelWebServer.main(System.getProperty("panel.args", "80").split(" "));
        AccountManagerServer.main(System.getProperty("manager.args", "8089").split(" "));
        MainActivity activity = AppRun.launch().get();
        screenshot(activity, "target/start.png");
        // AppRun.fragment returns null when no welcome dialog is attached, so this line relies on
        // launch() having met the first-start state; otherwise getView() throws.
        AppRun.click(AppRun.fragment(activity, WelcomeDialogFragment.class).getView(), R.id.positive_button);
        screenshot(activity, "target/start-wizard.png");
    }

    /**
     * Dialogs have windows of their own that the activity's decor view does not draw, so each one
     * still showing is painted centred over the screen: for a 1080-wide screen and a 900-wide
     * dialog the x offset is (1080 - 900) / 2 = 90. The decor view must already be laid out, since
     * createBitmap rejects a width or height of 0.
     */
    private static void screenshot(MainActivity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog's list keeps dialogs that were shown and later dismissed, so those are
            // skipped.
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            // save and restore keep one dialog's translation from adding up with the next one's.
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(path).getAbsolutePath());
    }
}
