/*
 * Keeps one shared full-screen splash dialog that the back button cannot dismiss. The static
 * methods create it on first use with that call's context; later contexts are ignored until
 * destroy dismisses the dialog and clears the instance.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

public class SplashScreenDialog extends AlertDialog {
    private static SplashScreenDialog instance;

    private SplashScreenDialog(Context context) {
        super(context);
        setCancelable(false);
        View view = View.inflate(context, R.layout.dialog_splash_screen, getListView());
        setView(view);
        // A null background and MATCH_PARENT size let the splash layout fill the window.
        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private static SplashScreenDialog getInstance(Context context) {
        if (instance == null) {
            instance = new SplashScreenDialog(context);
        }
        return instance;
    }

    @SuppressWarnings("unused")
    public static void showSplash(Context context) {
        getInstance(context).show();
    }

    public static void hideSplash(Context context) {
        try {
            // hide keeps the instance for reuse. If called before any show, it first creates the
            // dialog.
            getInstance(context).hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void destroy() {
        if (instance != null) {
            instance.dismiss();
        }
        instance = null;
    }
}
