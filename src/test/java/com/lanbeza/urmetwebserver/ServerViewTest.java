package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PanelWebServer;

@RunWith(RobolectricTestRunner.class)
public class ServerViewTest {
    /**
     * Shared by all tests, so users added in one test, such as admin2, stay for the tests that run
     * after it.
     */
    private static PanelWebServer panel;
    private MainActivity activity;

    @BeforeClass
    public static void startPanel() throws Exception {
        panel = new PanelWebServer(80);
        // Admin has auth level 1 and guest has level 0; the wrong-password test expects the guest
        // login to be refused even though its hash matches.
        panel.addUser("admin", "secret", 1);
        panel.addUser("guest", "guest", 0);
        panel.start();
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop();
    }

    @Before
    public void setUp() {
        // the login check runs at once, so that its outcome is there when the test looks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server's handler threads append to this list under the same lock. Clearing it lets a
        // test assert the exact request sequence, such as logout, login, logout.
        synchronized (panel.requests) {
            panel.requests.clear();
        }
    }

    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    private static DataManager data() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Server addServer(String user, String password) {
        Server server = new Server(-1, "Home", null, "home", null, null, "127.0.0.1", "HomeNet", user, password);
        data().saveServer(server);
        return server;
    }

    private static void connectWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set in double quotes, the form WifiInfo reports it in.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void launch() throws Exception {
        activity = AppRun.launchPastWelcome();
    }

    private WebView webView() {
        // Looked up on each call, so it follows the current fragment; the logout test keeps its
        // own reference before leaving the server.
        return AppRun.fragment(activity, ServerViewFragment.class).getView().findViewById(R.id.web_view);
    }

    private String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private int connectionIcon() {
        ImageView icon = activity.findViewById(R.id.connection_type);
        // Gives the drawable resource the icon was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** What the page does: it finishes loading, then its login form calls the app's bridge. */
    private void pageFinished(String url) {
        // Calls the client directly as the WebView would after a load, then idles so work it posts
        // runs before the test checks.
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageFinished(webView(), url);
        AppRun.idle();
    }

    private void submitLogin(String user, String password) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("JSCallback");
        // Reached by reflection because the test holds the bridge only as an Object; this plays
        // the page's login form calling window.JSCallback.doIt.
        Method doIt = bridge.getClass().getMethod("doIt", String.class, String.class);
        doIt.setAccessible(true);
        doIt.invoke(bridge, user, password);
    }

    private AlertDialogFragment loginOutcome() {
        // Idles first so a dialog the login check posts is shown; a null result means no popup
        // appeared.
        AppRun.idle();
        return AppRun.fragment(activity, AlertDialogFragment.class);
    }

    @Test
    public void localAddressOnTheHomeWifiRemoteElsewhereAndEventQuery() throws Exception {
        connectWifi("HomeNet");
        Server server = addServer("", "");
        launch();
        // On the Wi-Fi saved with the server, the local address loads over plain http and the home
        // icon shows.
        assertEquals("http://127.0.0.1", lastUrl());
        assertEquals(R.drawable.ic_home, connectionIcon());

        connectWifi("Elsewhere");
        // The extra "42" ends up in the remote URL as mode=rec&data=42.
        activity.showServer(server.getId(), "42");
        AppRun.idle();
        assertEquals("https://home.panel.example?mode=rec&data=42", lastUrl());
        assertEquals(R.drawable.ic_tree, connectionIcon());
    }

    @Test
    public void loadErrorShowsTheErrorText() throws Exception {
        addServer("", "");
        launch();
        View error = AppRun.fragment(activity, ServerViewFragment.class).getView().findViewById(R.id.web_view_error);
        assertEquals(View.GONE, error.getVisibility());
        // A host-lookup error for the page's own URL makes the error text visible.
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", lastUrl());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /** The WebView's answer to a certificate error: "proceed" or "cancel". */
    private List<String> sslError(int error, String url) {
        // Records each answer in order, so a test can check that the handler was answered exactly
        // once.
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("CN=*.panel.example", "CN=Panel CA", "20200101000000Z", "20400101000000Z");
        shadowOf(webView()).getWebViewClient().onReceivedSslError(webView(), handler, new SslError(error, certificate, url));
        return answers;
    }

    @Test
    public void certificateErrorsCancelTheLoadOnceAndShowTheErrorText() throws Exception {
        addServer("", "");
        launch();
        // An error on a script inside the page is cancelled but leaves the error text hidden; only
        // the error on the page URL below shows it.
        assertEquals(Arrays.asList("cancel"), sslError(SslError.SSL_UNTRUSTED, "https://home.panel.example/js/main.js"));
        View error = AppRun.fragment(activity, ServerViewFragment.class).getView().findViewById(R.id.web_view_error);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(Arrays.asList("cancel"), sslError(SslError.SSL_EXPIRED, "https://home.panel.example"));
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void pageGetsStoredCredentialsAndLoginSucceedsAgainstThePanel() throws Exception {
        connectWifi("HomeNet");
        addServer("admin", "secret");
        launch();
        pageFinished("http://127.0.0.1/");
        // After the page finishes, the app loads a javascript: URL that fills "user" and "pwd"
        // with the saved credentials and wires the form to JSCallback.doIt.
        assertTrue(lastUrl().contains("document.getElementsByName(\"user\")[0].value=\"admin\""));
        assertTrue(lastUrl().contains("document.getElementsByName(\"pwd\")[0].value=\"secret\""));
        assertTrue(lastUrl().contains("window.JSCallback.doIt"));

        submitLogin("admin", "secret");
        // No dialog appears because the login used the credentials already saved.
        assertNull(loginOutcome());
        assertEquals(Server.ELoggedInStatus.LoggedIn, data().getServers().get(0).getLoggedIn());
        assertEquals("javascript:(function(){firstLogin();})()", lastUrl());
        // The logout.cgi calls are what give out a new track_id cookie, per the panel's handler.
        assertEquals(Arrays.asList("POST /user/logout.cgi", "POST /user/login.cgi", "POST /user/logout.cgi"), panel.requests);
        String trackId = CookieManager.getInstance().getCookie("http://127.0.0.1/user/login.cgi");
        // The cookie comes from the panel's hex track_id and must also be saved in the TRACKID
        // preference.
        assertTrue(trackId, trackId.matches("track_id=[0-9a-f]+"));
        assertEquals(trackId, PreferenceManager.getDefaultSharedPreferences(activity).getString("TRACKID", null));
    }

    @Test
    public void wrongPasswordOrNoAuthLevelShowsLoginFailed() throws Exception {
        connectWifi("HomeNet");
        addServer("", "");
        launch();
        // No credentials are saved and the password is wrong, so the panel answers NACK.
        submitLogin("admin", "wrong");
        assertEquals(activity.getString(R.string.alert_login_failed_title), AppRun.text(loginOutcome().getView(), R.id.message));
        // Dismisses the failure dialog before the next attempt.
        AppRun.click(loginOutcome().getView(), R.id.positive_button);

        submitLogin("guest", "guest");
        assertEquals(activity.getString(R.string.alert_login_failed_title), AppRun.text(loginOutcome().getView(), R.id.message));
        // A failed login leaves the state at Never.
        assertEquals(Server.ELoggedInStatus.Never, data().getServers().get(0).getLoggedIn());
    }

    @Test
    public void newCredentialsAreSavedOnOkAndDoNotAskStopsThePopup() throws Exception {
        connectWifi("HomeNet");
        addServer("", "");
        launch();
        submitLogin("admin", "secret");
        View popup = loginOutcome().getView();
        // The first successful login with no saved credentials offers to save them, and OK stores
        // them.
        assertEquals(activity.getString(R.string.alert_save_credentials_title), AppRun.text(popup, R.id.title));
        AppRun.click(popup, R.id.positive_button);
        assertEquals("admin", data().getServers().get(0).getUsername());
        assertEquals("secret", data().getServers().get(0).getPassword());

        activity.showServer(data().getServers().get(0).getId());
        AppRun.idle();
        // Adds a second account that the panel accepts, so the next login succeeds with
        // credentials that differ from the saved ones.
        panel.addUser("admin2", "secret2", 1);
        submitLogin("admin2", "secret2");
        popup = loginOutcome().getView();
        // Differing credentials prompt an update. Ticking the box and answering negative keeps the
        // old username but sets doNotAskAgain.
        assertEquals(activity.getString(R.string.alert_update_credentials_title), AppRun.text(popup, R.id.title));
        ((CheckBox) popup.findViewById(R.id.checkbox)).setChecked(true);
        AppRun.click(popup, R.id.negative_button);
        assertTrue(data().getServers().get(0).getDoNotAskAgain());
        assertEquals("admin", data().getServers().get(0).getUsername());

        activity.showServer(data().getServers().get(0).getId());
        AppRun.idle();
        submitLogin("admin2", "secret2");
        // Once doNotAskAgain is set, a later login with new credentials shows no popup yet still
        // counts as LoggedIn.
        assertNull(loginOutcome());
        assertEquals(Server.ELoggedInStatus.LoggedIn, data().getServers().get(0).getLoggedIn());
    }

    @Test
    public void logoutIsLoadedWhenLeavingALoggedInServerSavingAServerAndExiting() throws Exception {
        connectWifi("HomeNet");
        addServer("admin", "secret");
        ServerManagementTest.addServer("Second", "second");
        launch();
        activity.showServer(data().getServers().get(0).getId());
        AppRun.idle();
        pageFinished("http://127.0.0.1/main.html");
        // Kept before showHome, since webView() afterwards may no longer find this view.
        WebView left = webView();
        activity.showHome();
        assertEquals("http://127.0.0.1/user/logout.cgi", shadowOf(left).getLastLoadedUrl());

        activity.showServer(data().getServers().get(0).getId());
        AppRun.idle();
        activity.showServerConfig(data().getServers().get(1));
        View wizard = AppRun.fragment(activity, ConfigServerDialogFragment.class).getView();
        // Four clicks on next run through the config wizard and save the second server, which must
        // log the shown server out.
        for (int page = 0; page < 4; page++) AppRun.click(wizard, R.id.button_next);
        assertEquals("http://127.0.0.1/user/logout.cgi", lastUrl());

        activity.showServer(data().getServers().get(0).getId());
        AppRun.idle();
        // The positive answer to the exit dialog must load logout.cgi and then finish the
        // activity.
        activity.showExitDialog(false);
        AppRun.idle();
        AppRun.click(AppRun.fragment(activity, ExitDialogFragment.class).getView(), R.id.positive_button);
        assertEquals("http://127.0.0.1/user/logout.cgi", lastUrl());
        assertTrue(activity.isFinishing());
    }
}
