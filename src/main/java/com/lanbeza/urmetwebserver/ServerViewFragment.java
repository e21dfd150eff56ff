/*
 * Shows a server's web interface in a WebView and watches its login form. The start URL comes from
 * the server type (local IP or remote domain), plus an optional event query. After every page
 * load, a script fills the stored credentials into the form and redirects its submit to
 * JSCallback.doIt, which starts a WebServerLoginCheck that answers through onLoginSucceeded or
 * onLoginFailed. The listener, server and server type must be set before onCreateView runs.
 * Destroying a fragment that has moved off its start page loads the logout page first.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.MyElkronHomeHandler;
import com.lanbeza.urmetwebserver.data.Server;
import com.lanbeza.urmetwebserver.data.WebServerLoginCheck;

public class ServerViewFragment extends Fragment implements WebServerLoginCheck.WebServerLoginListener {
    /**
     * Appended to the start URL when an event id is set, e.g. id 42 gives <base>?mode=rec&data=42.
     */
    private static final String QUERY_STRING_KEY = "?mode=rec&data=";
    private Server mServer;
    private ServerViewListener listener;
    private WebView mWebView;
    private TextView mErrorView;
    private String mUrl;
    /**
     * URL of the last finished page with one trailing slash removed; isLogged compares it with
     * mUrl.
     */
    private String mCurrentUrl;
    private CONNECTION_TYPE mServerType;
    private String eventId;
    /**
     * Held from onLoginSucceeded until the save popup's OK writes them.
     */
    private String newUsername; // user filled credentials
    private String newPassword; // user filled credentials

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setServerViewListener(ServerViewListener instance) {
        listener = instance;
    }


    public interface ServerViewListener {
        void showPopup(int titleRes, int messageRes, int confirmBtnRes, int declineBtnRes, boolean hasCheckbox, AlertDialogFragment.AlertDialogListener listener);
        void onPageLoading();
        void onPageLoaded();
    }

    public enum CONNECTION_TYPE {
        LOCAL,
        REMOTE
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again, e.g. a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.server_view_fragment, container, false);
        listener.onPageLoading();

        mErrorView = v.findViewById(R.id.web_view_error);
        mWebView = v.findViewById(R.id.web_view);

        if (mWebView == null) {
            if (mErrorView != null) {
                mErrorView.setVisibility(View.VISIBLE);
            }
            return v;
        }

        // JavaScript is needed for the injected login script; the cache is cleared so each view
        // fetches the pages again.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearCache(true);

        final Server server = getServer();
        // A one-element array lets the anonymous client change the count of finished pages.
        final int[] webLoadCount = {0};

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mCurrentUrl = url;
                if (mCurrentUrl.charAt(mCurrentUrl.length() - 1) == '/') {
                    mCurrentUrl = url.substring(0, url.length() - 1);
                }

                // Reaching the logout page destroys the WebView, so no script is injected after
                // logout.
                if (url.endsWith("/user/logout.cgi")) {
                    mWebView.destroy();
                    return;
                }

                String username = server.getUsername();
                String password = server.getPassword();
                // Fills the user and pwd fields with the escaped stored values and makes the login
                // form's action call JSCallback.doIt with the typed values instead of posting.
                // firstLogin() is appended only on the first finished page and only when both
                // stored values are non-empty, e.g. a stored user with an empty password just
                // fills the fields.
                String jsCode = "javascript:(function(){" +
                        "document.getElementsByName(\"user\")[0].value=\"" + escapeJsString(username) + "\";" +
                        "document.getElementsByName(\"pwd\")[0].value=\"" + escapeJsString(password) + "\";" +
                        "document.getElementsByName(\"login\")[0].action=\"javascript:window.JSCallback" +
                        ".doIt(document.getElementsByName(\\\"user\\\")[0].value,document.getElementsByName(\\\"pwd\\\")[0].value);\";" +
                        ((webLoadCount[0]++ < 1 && username != null && !username.isEmpty() && password != null && !password.isEmpty()) ? "firstLogin();" : "") +
                        "})()";
                listener.onPageLoaded();
                view.loadUrl(jsCode);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // An error without the untrusted-issuer flag is cancelled and reported as a failed
                // handshake, which shows the error view.
                if (!error.hasError(SslError.SSL_UNTRUSTED)) {
                    handler.cancel();
                    onReceivedError(view, ERROR_FAILED_SSL_HANDSHAKE, null, error.getUrl());
                    return;
                }

                String errorUrl = error.getUrl();
                if (errorUrl.charAt(errorUrl.length()-1) =='/') {
                    errorUrl = errorUrl.substring(0, errorUrl.length()-1);
                }
                // The certificate's common name with any * removed, so a wildcard name *.a.b
                // becomes .a.b and accepts a URL ending in x.a.b.
                String certificateName = error.getCertificate().getIssuedTo().getCName().replace("*","");
                if (errorUrl.endsWith(certificateName)) {
                    // Ignore SSL certificate errors
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Ends the loading state for every error, including ones that do not show the
                // error view.
                listener.onPageLoaded();
                String errorMessage = description;
                if (errorMessage == null) {
                    if (failingUrl != null) {
                        errorMessage = failingUrl;
                    } else {
                        errorMessage = "no failing url";
                    }
                }
                Log.w("ServerViewFragment", errorMessage);

                // Only the listed connection, file and SSL codes show the error view; any other
                // code is only logged.
                if (mErrorView == null || (errorCode != ERROR_BAD_URL &&
                        errorCode != ERROR_CONNECT &&
                        errorCode != ERROR_TIMEOUT &&
                        errorCode != ERROR_HOST_LOOKUP &&
                        errorCode != ERROR_FILE_NOT_FOUND &&
                        errorCode != ERROR_FAILED_SSL_HANDSHAKE &&
                        errorCode != ERROR_IO &&
                        errorCode != ERROR_TOO_MANY_REQUESTS &&
                        errorCode != ERROR_FILE &&
                        errorCode != ERROR_UNKNOWN)) {
                    return;
                }
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        if (getServer() == null) {
            if (mErrorView != null) {
                mErrorView.setVisibility(View.VISIBLE);
            }
            return v;
        }

        switch (getServerType()) {
            case LOCAL:
                // LOCAL builds the URL from the IP address, while REMOTE and any other value put
                // the domain between two string resources. A null server type fails in this
                // switch.
                mUrl = getResources().getString(R.string.local_server_domain_protocol) + getServer().getIpAddress();
                break;
            case REMOTE:
            default:
                mUrl = getResources().getString(R.string.remote_server_domain_protocol) + getServer().getDomain() + getResources().getString(R.string.server_domain);
                break;
        }

        if (eventId != null) {
            mUrl = mUrl + QUERY_STRING_KEY + eventId;
        }

        // Registered under the name the injected script calls, and before the first load so that
        // page can reach it.
        mWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "JSCallback");
        mWebView.loadUrl(mUrl);

        return v;
    }

    private class JavaScriptInterface {
        Context ctx;

        JavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void doIt(String username, String password) {
            // Called from page script on a WebView thread. The typed credentials are checked
            // against mUrl, and the result arrives in onLoginSucceeded or onLoginFailed.
            new WebServerLoginCheck(getContext(), username, password, mUrl, ServerViewFragment.this).execute();
        }
    }

    // Ask user to save or update credentials.
    private void showCredentialsPopup(int titleRes, int messageRes, int buttonRes) {
        AlertDialogFragment.AlertDialogListener popupListener = new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onOkClicked() { // Save or update credentials.
                // Reloads the stored server by id before writing, so the typed credentials are
                // saved onto the latest stored copy.
                mServer = DataManager.getInstance(getContext()).getServerById(mServer.getId());
                mServer.setUsername(newUsername);
                mServer.setPassword(newPassword);
                DataManager.getInstance(getActivity()).saveServer(mServer);
            }

            @Override
            public void onChecked() { // Do not ask me again.
                Server server = getServer();
                server.setDoNotAskAgain();
                DataManager.getInstance(getActivity()).saveServer(server);
            }
        };

        listener.showPopup(titleRes, messageRes, buttonRes, R.string.alert_not_now_button, true, popupListener);
    }

    public Server getServer() {
        return mServer;
    }

    public void setServer(Server server) {
        mServer = server;
    }

    public void setServerType(CONNECTION_TYPE type) {
        mServerType = type;
    }

    public CONNECTION_TYPE getServerType() {
        return mServerType;
    }

    public boolean isLogged() {
        // True once a page other than the start page has finished, e.g. <base>/ is trimmed to
        // <base> and counts as the start page, while <base>/home does not. The +"/" case covers a
        // start URL that already ends in a slash.
        return mUrl != null && mCurrentUrl != null && !mUrl.equals(mCurrentUrl) && !mUrl.equals(mCurrentUrl+"/");
    }

    public void logout() {
        if (mWebView != null && mUrl != null) {
            // Loads the logout page; onPageFinished then destroys the WebView.
            mWebView.loadUrl(mUrl.concat("/user/logout.cgi"));
        }
    }

    @Override
    public void onLoginSucceeded(String username, String password) {
        // The popup appears only when do-not-ask is off and the typed user or password differs
        // from the stored one. The stored values must be non-null for the equals calls.
        String serverUsername = getServer().getUsername();
        String serverPassword = getServer().getPassword();

        // Check credentials change.
        if (!getServer().getDoNotAskAgain() && (!serverUsername.equals(username) || !serverPassword.equals(password))) {
            newUsername = username; // Store credentials in case user wants to save them.
            newPassword = password;
            // Both stored values empty means nothing was saved yet, so the save wording is used;
            // otherwise the update wording is used.
            if (serverUsername.equals("") && serverPassword.equals("")) {
                showCredentialsPopup(R.string.alert_save_credentials_title, R.string.alert_save_credentials_message, R.string.alert_save_credentials_button);
            } else {
                showCredentialsPopup(R.string.alert_update_credentials_title, R.string.alert_update_credentials_message, R.string.alert_update_credentials_button);
            }
        }

        // Run the page's firstLogin script
        String jsCode = "javascript:(function(){" +
                "firstLogin();" +
                "})()";
        mWebView.loadUrl(jsCode);

        listener.onPageLoaded();

        // Mark the server as logged in and register for push notifications
        getServer().setLoggedIn(Server.ELoggedInStatus.LoggedIn);
        DataManager.getInstance(getContext()).saveServer(getServer());
        MyElkronHomeHandler.RegisterForPushNotifications(getContext());
    }

    @Override
    public void onLoginFailed() {
        listener.onPageLoaded();
        // No checkbox and no listener, so this popup only informs.
        listener.showPopup(-1, R.string.alert_login_failed_title, R.string.alert_button_ok, -1, false, null);
    }

    @Override
    public void onDestroy() {
        if (isLogged()) {
            // Logs out only when the page moved past the start URL, per isLogged.
            logout();
        }
        super.onDestroy();
    }

}
