/*
 * Receives Firebase Cloud Messaging data messages and turns them into notifications. A message
 * without a "message" entry posts a placeholder notification that does nothing when tapped.
 * Otherwise the entry is parsed as JSON and its "desc" becomes the text. The sender is looked up
 * by the "sn" and "mac" entries through DataManager, and unknown senders are dropped. A known
 * sender gets a notification that opens SplashScreenActivity with the server id and an event id,
 * taken from "rec_id" when present and from "event_id" otherwise. onNewToken re-registers for push
 * through MyElkronHomeHandler.
 */
package com.lanbeza.urmetwebserver.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanbeza.urmetwebserver.R;
import com.lanbeza.urmetwebserver.SplashScreenActivity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static final String EXTRA_SERVER_ID = "extra_server_id";
    public static final String EXTRA_EVENT_ID = "extra_event_id";
    /**
     * Used as the notification id and incremented after each post, so each push adds a new
     * notification. The counter restarts at 0 in a new process, and notify with an id still on
     * screen replaces that notification.
     */
    private static int count = 0;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging with
     *                      a list of available data.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Covers both a missing "message" key and a null value in the data map.
        if (remoteMessage.getData().get("message") == null)
        {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            // Posts fixed "test" title and text. The content intent is null, so tapping does
            // nothing, and auto-cancel removes the notification.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "Alert channel")
                            .setLargeIcon(bm)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setColor(getResources().getColor(R.color.edt_focused))
                            .setContentTitle("test")
                            .setContentText("test")
                            .setAutoCancel(true)
                            .setContentIntent(null)
                            .setPriority(Notification.PRIORITY_HIGH);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(count, notificationBuilder.build());
            count++;
        }
        else
        {
            try
            {
                // hay msg y event
                JSONObject payloadJson = new JSONObject(remoteMessage.getData().get("message"));
                String bodyMsg = payloadJson.getString("desc");
                Log.d("msg", "onMessageReceived: " + remoteMessage.getData().get("message"));

                String serialNumber = remoteMessage.getData().get("sn");
                String mac = remoteMessage.getData().get("mac");

                // busco el server para obtener su ID
                DataManager dataManager = DataManager.getInstance(this);
                Server sender = dataManager.getServerBySnAndMac(serialNumber,mac);
                // A push from a server not stored locally is only logged; no notification is
                // shown.
                if(sender == null){
                    Log.e(MyElkronHomeHandler.TAG, "Push received from UNKNOWN webserver "+mac);
                }else{
                    Log.d(MyElkronHomeHandler.TAG, "Push received from "+sender.getDomain());

                    // aqui hago andar ese push
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // The pattern is a 500 ms wait followed by 1000 ms of vibration.
                    long[] vibratePattern = {500, 1000};
                    // If neither "rec_id" nor "event_id" is present, getString("event_id") in the
                    // else branch throws and the message is dropped.
                    if(payloadJson.has("rec_id"))
                    {
                        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class)
                                .putExtra(EXTRA_SERVER_ID, sender.getId())
                                .putExtra(EXTRA_EVENT_ID, payloadJson.getString("rec_id"));
                        // Different request codes keep each PendingIntent distinct, so a later
                        // push does not overwrite an earlier one's extras. Casting the millisecond
                        // time to int keeps its low 32 bits, which still differ between pushes in
                        // different milliseconds.
                        int requestID = (int) Calendar.getInstance().getTimeInMillis();
                        // If SplashScreenActivity is already in the task, activities above it are
                        // cleared and it receives this intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_ONE_SHOT lets the PendingIntent fire only once.
                        PendingIntent pIntent = PendingIntent.getActivity(this, requestID,
                                intent, PendingIntent.FLAG_ONE_SHOT);

                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(this, "Alert channel")
                                        .setLargeIcon(bm)
                                        .setSmallIcon(R.drawable.ic_stat_name)
                                        .setColor(getResources().getColor(R.color.edt_focused))
                                        .setContentTitle(getResources().getString(R.string.app_name))
                                        .setContentText(bodyMsg)
                                        .setAutoCancel(true)
                                        .setContentIntent(pIntent)
                                        .setVibrate(vibratePattern)
                                        .setSound(defaultSoundUri)
                                        .setPriority(Notification.PRIORITY_HIGH);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Android oreo or greater
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        {
                            AudioAttributes audioAttributes =
                                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

                            NotificationChannel channel = new NotificationChannel("Alert channel",
                                    "Alert channel", NotificationManager.IMPORTANCE_HIGH);
                            channel.setSound(defaultSoundUri,audioAttributes);
                            channel.enableLights(true);
                            channel.enableVibration(true);

                            notificationManager.createNotificationChannel(channel);
                        }
                        notificationManager.notify(count, notificationBuilder.build());
                        count++;
                    }
                    else
                    {
                        // Same steps as the "rec_id" branch, except that the event id comes from
                        // "event_id".
                        Intent intent = new Intent(getApplicationContext(),SplashScreenActivity.class)
                                .putExtra(EXTRA_SERVER_ID, sender.getId())
                                .putExtra(EXTRA_EVENT_ID, payloadJson.getString("event_id"));
                        int requestID = (int) Calendar.getInstance().getTimeInMillis();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pIntent = PendingIntent.getActivity(this, requestID,
                                intent, PendingIntent.FLAG_ONE_SHOT);

                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(this, "Alert channel")
                                        .setLargeIcon(bm)
                                        .setSmallIcon(R.drawable.ic_stat_name)
                                        .setColor(getResources().getColor(R.color.edt_focused))
                                        .setContentTitle(getResources().getString(R.string.app_name))
                                        .setContentText(bodyMsg)
                                        .setAutoCancel(true)
                                        .setContentIntent(pIntent)
                                        .setVibrate(vibratePattern)
                                        .setSound(defaultSoundUri)
                                        .setPriority(Notification.PRIORITY_HIGH);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Android oreo or greater
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            AudioAttributes audioAttributes =
                                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

                            NotificationChannel channel = new NotificationChannel("Alert channel",
                                    "Alert channel", NotificationManager.IMPORTANCE_HIGH);
                            channel.setSound(defaultSoundUri,audioAttributes);
                            channel.enableLights(true);
                            channel.enableVibration(true);

                            notificationManager.createNotificationChannel(channel);
                        }
                        notificationManager.notify(count, notificationBuilder.build());
                        count++;
                    }
                }
            }
            catch (JSONException e)
            {
                // A malformed payload is only printed; no notification is posted for it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when the messaging token is refreshed.
     */
    @Override
    public void onNewToken(String token)
    {
        // Logs the new token, then re-registers with the application context because the service's
        // own lifetime is short.
        Log.d(TAG, "Refreshed token: " + token);

        // registro el token en el server con el nuevo token
        MyElkronHomeHandler.RegisterForPushNotifications(getApplicationContext());
    }
}
