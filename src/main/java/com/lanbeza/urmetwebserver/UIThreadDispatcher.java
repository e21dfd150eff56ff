package com.lanbeza.urmetwebserver;

import android.os.Handler;
import android.os.Looper;

public class UIThreadDispatcher {

    /**
     * Runs the runnable on the main thread
     * @param runnable the code to run
     */
    public static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
