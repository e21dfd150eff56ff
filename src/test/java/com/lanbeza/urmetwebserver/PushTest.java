/*
 * Tests the Firebase path: registration with the account-manager server at launch and on a new
 * token, incoming messages turned into notifications, and a tap on one leading through
 * SplashScreenActivity to MainActivity's web view. One AccountManagerServer on port 8089 serves
 * the whole class and knows one web server (domain home, serial SN1, MAC MAC1). Its registration
 * map is emptied before each test. Servers are saved through DataManager before any activity or
 * service runs, and AppRun.reset clears the singletons after each test.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.FireBaseMessagingService;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AccountManagerServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static AccountManagerServer manager;

    @BeforeClass
    public static void startManager() throws Exception {
        manager = new AccountManagerServer(8089);
        manager.addWebServer("home", "SN1", "MAC1");
        manager.start();
    }

    @AfterClass
    public static void stopManager() {
        manager.stop();
    }

    @Before
    public void setUp() {
        // registrations run at once, so that their outcome is there when the test looks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registrations kept from an earlier test would otherwise be what iterator().next() reads
        // below.
        manager.registrations.clear();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    private static DataManager data() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Server addServer(String domain, boolean loggedIn, String serialNumber, String macAddress) {
        // The id -1 marks a new row and the preferred network is left empty; only servers asked
        // for as logged in get the LoggedIn status, the rest keep the constructor's.
        Server server = new Server(-1, domain, null, domain, serialNumber, macAddress, "192.168.1.10", "");
        if (loggedIn) server.setLoggedIn(Server.ELoggedInStatus.LoggedIn);
        data().saveServer(server);
        return server;
    }

    @Test
    public void registrationSendsLoggedInDomainsAndStoresTheReturnedSerialAndMac() throws Exception {
        Server home = addServer("home", true, null, null);
        Server unknown = addServer("unknown", true, null, null);
        addServer("never", false, null, null);
        AppRun.launch();

        List<String> sent = manager.registrations.values().iterator().next();
        // Only the two logged-in domains are sent, in the order they were saved; the server that
        // never logged in is left out.
        assertEquals(Arrays.asList("home", "unknown"), sent);
        // The manager knows home's domain, so its serial and MAC come back and are written to that
        // row; unknown gets nothing back, and its values stay null.
        assertEquals("SN1", data().getServerById(home.getId()).getSerialNumber());
        assertEquals("MAC1", data().getServerById(home.getId()).getMacAddress());
        assertNull(data().getServerById(unknown.getId()).getSerialNumber());
        assertNull(data().getServerById(unknown.getId()).getMacAddress());

        manager.registrations.clear();
        // A new token gives exactly one registration.
        Robolectric.setupService(FireBaseMessagingService.class).onNewToken("new token");
        assertEquals(1, manager.registrations.size());
    }

    private static List<Notification> receive(Map<String, String> data) {
        // Each call builds a new service and delivers the map as a RemoteMessage; the shadow's
        // list holds every notification posted so far in the test, so a second receive sees two.
        Robolectric.setupService(FireBaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications();
    }

    /**
     * The message value is a JSON string, and sn and mac name the sender that is matched against
     * the saved servers.
     */
    private static Map<String, String> push(String message, String serialNumber, String macAddress) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("sn", serialNumber);
        data.put("mac", macAddress);
        return data;
    }

    private static Intent tapIntent(Notification notification) {
        // The intent saved in the PendingIntent is the one a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushFromAKnownSenderPostsItsTextAndOpensTheServerWithTheEvent() {
        Server server = addServer("home", true, "SN1", "MAC1");
        // Serial and MAC both match the saved server, so one notification appears with desc as its
        // text and the app name as its title, and its tap intent targets SplashScreenActivity with
        // the server id and rec_id as the event id.
        List<Notification> posted = receive(push("{\"desc\":\"Alarm in zone 1\",\"rec_id\":\"77\"}", "SN1", "MAC1"));
        assertEquals(1, posted.size());
        assertEquals("Alarm in zone 1", shadowOf(posted.get(0)).getContentText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(posted.get(0)).getContentTitle().toString());
        Intent tap = tapIntent(posted.get(0));
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(server.getId(), tap.getLongExtra(FireBaseMessagingService.EXTRA_SERVER_ID, 0));
        assertEquals("77", tap.getStringExtra(FireBaseMessagingService.EXTRA_EVENT_ID));

        // A message that carries event_id instead of rec_id also passes its id on to the tap
        // intent.
        posted = receive(push("{\"desc\":\"Door open\",\"event_id\":\"12\"}", "SN1", "MAC1"));
        assertEquals(2, posted.size());
        assertEquals("12", tapIntent(posted.get(1)).getStringExtra(FireBaseMessagingService.EXTRA_EVENT_ID));
    }

    @Test
    public void pushFromAnUnknownSenderPostsNothingAndOneWithoutMessageThePlainNotification() {
        addServer("home", true, "SN1", "MAC1");
        // The serial matches but the MAC does not, so nothing is posted.
        assertTrue(receive(push("{\"desc\":\"Alarm\",\"rec_id\":\"77\"}", "SN1", "MAC2")).isEmpty());

        // An empty data map still posts one notification, and that one has no tap intent.
        List<Notification> posted = receive(new HashMap<>());
        assertEquals(1, posted.size());
        assertNull(posted.get(0).contentIntent);
    }

    private static String openedUrl(MainActivity activity) {
        WebView webView = AppRun.fragment(activity, ServerViewFragment.class).getView().findViewById(R.id.web_view);
        // The URL last loaded into the server view's WebView shows which server and event were
        // opened.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void tapOnANotificationOpensThatServerWithTheEvent() throws Exception {
        // A server that is not logged in is saved first, so opening home shows the choice comes
        // from the tap and not from the first row.
        addServer("first", false, null, null);
        Server server = addServer("home", true, "SN1", "MAC1");
        Intent tap = tapIntent(receive(push("{\"desc\":\"Alarm\",\"rec_id\":\"77\"}", "SN1", "MAC1")).get(0));
        // MainActivity is built by hand here, so it gets the same permissions AppRun.launch would
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // The splash finishes in onCreate after storing the ids, and the MainActivity intent it
        // started is the one used to build MainActivity.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        AppRun.idle();
        // The event id reaches the loaded URL as data=77 with mode=rec.
        assertEquals("https://home.panel.example?mode=rec&data=77", openedUrl(controller.get()));

        // the app is already open: the next tap reaches it when it comes back to the front
        tap = tapIntent(receive(push("{\"desc\":\"Door\",\"event_id\":\"78\"}", "SN1", "MAC1")).get(1));
        // The second splash only stores the new ids in the shared preferences; MainActivity is
        // paused and resumed, not recreated, and must take up event 78 on resume.
        Robolectric.buildActivity(SplashScreenActivity.class, tap).setup();
        controller.pause().resume();
        AppRun.idle();
        assertEquals("https://home.panel.example?mode=rec&data=78", openedUrl(controller.get()));
        // The view still shows the same server the notification named.
        assertEquals(server.getId(), AppRun.fragment(controller.get(), ServerViewFragment.class).getServer().getId());
    }
}
