/*
 * Checks a username and password against a web server's login CGI in the background and reports
 * the outcome to a listener on the UI thread. doInBackground first logs out to obtain a session
 * cookie, which it stores in shared preferences and in the WebView cookie store. It then logs in
 * with the doubly MD5-hashed password, keeps the parsed reply in result, and logs out again.
 * onPostExecute reads only that field, so any exception or empty reply that leaves it null is
 * reported as a failed login.
 */
package com.lanbeza.urmetwebserver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WebServerLoginCheck extends AsyncTask
{
    /**
     * Public so other code can build the logout address. Both paths are appended to the base url
     * given to the constructor.
     */
    public static final String LOGOUT_CGI_PATH = "/user/logout.cgi";
    private static final String LOGIN_CGI_PATH = "/user/login.cgi";

    public interface WebServerLoginListener
    {
        void onLoginSucceeded(String username, String password);
        void onLoginFailed();
    }

    private String username, password;
    private String url;
    private WebServerLoginListener listener;
    /**
     * Parsed login reply. It stays null when the login request fails or its body is empty, and
     * onPostExecute treats null as a failure.
     */
    private LoginCGIDTO result;
    private Context ctx;

    public WebServerLoginCheck(Context ctx, String username, String password, String url, WebServerLoginListener listener)
    {
        this.username = username;
        this.password = password;
        this.url = url;
        this.listener = listener;
        this.ctx = ctx;
    }

    private String getLoginUrl()
    {
        // No separator is added, so a base url that ends in a slash yields a doubled slash before
        // user.
        return url + LOGIN_CGI_PATH;
    }

    private String getLogoutUrl()
    {
        return url + LOGOUT_CGI_PATH;
    }

    protected Object doInBackground(Object[] params)
    {
        // Leaves result null, so the listener receives onLoginFailed.
        if (username == null || password == null)
        {
            return null;
        }

        // Strips at most one space at each end. For example, "  bob " becomes " bob"; inner or
        // extra spaces stay.
        if (username.startsWith(" "))
            username = username.substring(1, username.length());

        if (username.endsWith(" "))
            username = username.substring(0, username.length() - 1);

        try
        {
            DefaultHttpClient lHttpClient = new DefaultHttpClient();

            JSONObject lJsonArgs = new JSONObject();
            lJsonArgs.put("user", username);
            // Sends the password as md5(md5(password)), and the same JSON body goes with all three
            // requests.
            lJsonArgs.put("pwd", MyElkronHomeHandler.md5(MyElkronHomeHandler.md5(password)));

            //fist, we need to make a logout...
            HttpPost lPostRequest = new HttpPost(getLogoutUrl());
            lPostRequest.addHeader("Pragma", "no-cache");
            lPostRequest.addHeader("Cache-Control", "no-cache");
            lPostRequest.setEntity(new StringEntity(lJsonArgs.toString()));
            HttpResponse lResponse = lHttpClient.execute(lPostRequest);

            BufferedReader rd = new BufferedReader(new InputStreamReader(lResponse.getEntity().getContent(), "UTF-8"));

            StringBuilder responseBuilder = new StringBuilder();

            String line;
            // The logout reply is read fully and discarded. Draining the entity lets the same
            // client reuse its connection for the next request.
            while ((line = rd.readLine()) != null)
                responseBuilder.append(line);


            //after the firt logout, we can save the track_id in the preferences and use it to make all the other requests.
            if (lHttpClient.getCookieStore().getCookies().size() > 0)
            {
                // Only the first cookie in the client's store is kept. It is saved as name=value
                // under TRACKID and also set in the WebView CookieManager for the login URL.
                Cookie cookie = lHttpClient.getCookieStore().getCookies().get(0);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                prefs.edit().putString("TRACKID", cookie.getName() + "=" + cookie.getValue()).commit();

                CookieManager.getInstance().setCookie(getLoginUrl(), cookie.getName() + "=" + cookie.getValue());
            }

            //then, we can make a login..
            lPostRequest = new HttpPost(getLoginUrl());
            lPostRequest.addHeader("Pragma", "no-cache");
            lPostRequest.addHeader("Cache-Control", "no-cache");
            lPostRequest.setEntity(new StringEntity(lJsonArgs.toString()));
            // The same client sends the cookie it received, so the login runs in the session that
            // the logout opened.
            lResponse = lHttpClient.execute(lPostRequest);

            if (lResponse == null)
                return null;

            rd = new BufferedReader(new InputStreamReader(lResponse.getEntity().getContent(), "UTF-8"));

            responseBuilder = new StringBuilder();

            while ((line = rd.readLine()) != null)
                responseBuilder.append(line);

            String response = responseBuilder.toString();

            // An empty body returns before the final logout and leaves result null.
            if (response == null || response.equals(""))
                return null;

            Gson parser = new GsonBuilder().disableHtmlEscaping().create();
            // A body that is not valid JSON throws, is caught below, and leaves result null.
            result = parser.fromJson(response, LoginCGIDTO.class);


            //logout from web server..
            lPostRequest = new HttpPost(getLogoutUrl());
            lPostRequest.addHeader("Pragma", "no-cache");
            lPostRequest.addHeader("Cache-Control", "no-cache");
            lPostRequest.setEntity(new StringEntity(lJsonArgs.toString()));
            // Closes the session after the check. Its reply is drained and ignored, and a failure
            // here is only printed because result is already set.
            lResponse = lHttpClient.execute(lPostRequest);

            rd = new BufferedReader(new InputStreamReader(lResponse.getEntity().getContent(), "UTF-8"));

            responseBuilder = new StringBuilder();

            while ((line = rd.readLine()) != null)
                responseBuilder.append(line);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // Succeeds only with a parsed reply that carries an ACK and an authlevel of 1 or more, so
        // authlevel 0 counts as a failure. The result parameter is always null and is not used
        // here, and listener must be non-null.
        if (this.result == null || !this.result.didReceiveACK() || this.result.getData().getAuthlevel() < 1)
            listener.onLoginFailed();
        else
            listener.onLoginSucceeded(username, password);
    }


}
