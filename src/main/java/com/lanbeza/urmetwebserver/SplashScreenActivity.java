package com.lanbeza.urmetwebserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lanbeza.urmetwebserver.data.FireBaseMessagingService;

/**
 * Opened by a notification: hands the server id and the event id on to MainActivity
 * through the default shared preferences, brings MainActivity up and closes
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(FireBaseMessagingService.EXTRA_SERVER_ID, intent.getLongExtra(FireBaseMessagingService.EXTRA_SERVER_ID, 0))
                .putString(FireBaseMessagingService.EXTRA_EVENT_ID, intent.getStringExtra(FireBaseMessagingService.EXTRA_EVENT_ID))
                .commit();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
