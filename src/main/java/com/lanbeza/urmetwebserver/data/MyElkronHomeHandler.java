/*
 * Registers the device for push notifications with a remote activations service, then stores the
 * serial numbers and MAC addresses the service sends back. RegisterForPushNotifications starts a
 * background task. The task posts the Firebase token and the domains DataManager wants registered,
 * and parses the reply as an array of Server.ServerDTO. It then copies each entry's serial number
 * and MAC onto the stored Server that has the same domain. md5 is a shared helper that
 * WebServerLoginCheck uses to hash passwords.
 */
package com.lanbeza.urmetwebserver.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class MyElkronHomeHandler
{
    public static String TAG = "MEH_PUSH";
    // the system property activations.url points it elsewhere (a stand-in on this machine in runs and tests)
    private static String MEH_ACTIVATIONS_URL = System.getProperty("activations.url", "https://accounts.example/manager/php/activations.php");

    public static void RegisterForPushNotifications(Context context)
    {
        // Each call creates a new task because an AsyncTask instance can be executed only once.
        // The method returns at once, and its results show up later only through DataManager.
        HttpPostHandler handler = new HttpPostHandler(context);
        handler.execute();
    }

    /**
     * Computes the MD5 of a string and returns the computed value converted to a string
     * using the hex format
     *
     * @param input
     *      Input string
     *
     * @return
     *      Computed string
     */
    public static String md5(String input)
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
            // US-ASCII gives one byte per char, so input.length() covers the whole byte array.
            // Chars outside ASCII are replaced rather than dropped, which keeps that count equal.
            // A null input throws here.
            md.update(input.getBytes(Charset.forName("US-ASCII")),0,input.length());
            byte[] magnitude = md.digest();
            // Signum 1 makes the digest a non-negative number, so the hex form never gets a minus
            // sign.
            BigInteger bi = new BigInteger(1, magnitude);
            // Pads with zeros to two hex digits per byte. A 16-byte MD5 digest gives the pattern
            // %032x, so a digest whose first byte is 0x0A keeps its leading 0 and the text is 32
            // characters long.
            return String.format("%0" + (magnitude.length << 1) + "x", bi);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        // Callers receive null when the runtime has no MD5 implementation.
        return null;
    }

    /**
     * Raw AsyncTask whose params and result are unused. All the work, including the database
     * updates, runs on the background thread.
     */
    private static class HttpPostHandler extends AsyncTask
    {
        private static final String ERROR_WRONG_FORMAT = "WRONG_FORMAT";
        private Context ctx;

        HttpPostHandler(Context context)
        {
            ctx = context;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected Object doInBackground(Object[] params)
        {
            HttpPost lPostRequest = new HttpPost(MEH_ACTIVATIONS_URL);

            Log.d(TAG, "Account manager url: " + MEH_ACTIVATIONS_URL);

            try
            {
                String regID = FirebaseInstanceId.getInstance().getToken();
                Log.d(TAG, "Firebase token: " + regID);


                JSONArray arr = new JSONArray();
                // Sends all domains as one JSON array string; for example, domains a and b become
                // ["a","b"] in the web_addresses field.
                for (String s : DataManager.getInstance(ctx).getDomainsToBeRegistered())
                    arr.put(s);


                List<NameValuePair> lNameValuePairs = new ArrayList<NameValuePair>();
                lNameValuePairs.add(new BasicNameValuePair("reg_id", regID));
                lNameValuePairs.add(new BasicNameValuePair("web_addresses", arr.toString()));

                Log.d(TAG, "webservers to be registered: " + arr.toString());

                lPostRequest.setEntity(new UrlEncodedFormEntity(lNameValuePairs, "UTF-8"));
                lPostRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                DefaultHttpClient lHttpClient = new DefaultHttpClient();
                HttpResponse lResponse = lHttpClient.execute(lPostRequest);

                // Treated as a communication failure, so nothing is saved.
                if (lResponse == null)
                {
                    Log.e(TAG, "Server communication error");
                    return null;
                }

                BufferedReader rd = new BufferedReader(new InputStreamReader(lResponse.getEntity().getContent(), "UTF-8"));

                StringBuilder responseBuilder = new StringBuilder();

                String line = "";
                while ((line = rd.readLine()) != null)
                    responseBuilder.append(line);

                String response = responseBuilder.toString();

                // StringBuilder.toString does not return null, so this check in effect catches a
                // reply with no body lines.
                if (response == null || response.equals(""))
                {
                    Log.e(TAG, "Server communication error: " + response);
                    return null;
                }

                // The service reports a rejected request with the bare text WRONG_FORMAT instead
                // of JSON, so that text is checked before parsing.
                if (response.equals(ERROR_WRONG_FORMAT))
                {
                    Log.e(TAG, "Server communication error: " + ERROR_WRONG_FORMAT);
                    return null;
                }


                Log.d(TAG, "Server response: " + response);


                Gson parser = new GsonBuilder().disableHtmlEscaping().create();
                // Expects a JSON array of objects whose keys match the DTO fields domain, sn and
                // mac. Any parse error jumps to the catch below.
                Server.ServerDTO[] serverDTOS = parser.fromJson(response, Server.ServerDTO[].class);


                for (Server.ServerDTO dto : serverDTOS)
                {
                    Server processed = dto.toServer();
                    Log.d(TAG, String.format("Processing new server with domain %s sn %s and mac %s",
                            processed.getDomain(), processed.getSerialNumber(), processed.getMacAddress()));

                    // Matching is by domain only. A domain with no local entry is skipped and the
                    // remaining entries are still processed.
                    Server server = DataManager.getInstance(ctx).getServerByDomain(processed.getDomain());
                    if (server == null)
                    {
                        Log.e(TAG, "Domain " + processed.getDomain() + " NOT found in DB");
                        continue;
                    }

                    Log.d(TAG, String.format("Found server %s with domain %s\nSaving sn %s and mac %s",
                            server.getId(), server.getDomain(), processed.getSerialNumber(), processed.getMacAddress()));

                    // Only the serial number and MAC are copied. The stored id, name and
                    // credentials stay as they were, because processed carries INVALID_ID and a
                    // name derived from the domain.
                    server.setSerialNumber(processed.getSerialNumber());
                    server.setMacAddress(processed.getMacAddress());
                    if (DataManager.getInstance(ctx).saveServer(server))
                        Log.d(TAG, "Server " + server.getDomain() + " updated");
                    else
                        Log.e(TAG, "Server " + server.getDomain() + " NOT updated");
                }
            }
            catch (Exception e)
            {
                // Any failure, whether in the network, parsing or saving, ends the whole run.
                // Servers saved before the failure stay updated.
                e.printStackTrace();
                Log.e(TAG, "Server communication error: " + e.getLocalizedMessage());
            }

            return null;
        }

        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
        }
    }
}
