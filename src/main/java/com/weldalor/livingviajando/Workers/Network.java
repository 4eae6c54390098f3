/*
 * Sends requests to the API server. Each public method builds a form body and hands it to post,
 * which starts a new thread for the request. That thread POSTs the body to Config.api_server plus
 * the path and parses a 200 answer as a JSONArray. The callback is then posted to the main looper,
 * with success true only when an array was parsed. The calls rely on Config.init having set
 * api_server, and callme and statistics read the favourite shop and phone number from Config's
 * preferences at the moment they are called.
 */
package com.weldalor.livingviajando.Workers;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests to the API server named in CONFIG.json. Each one is a form POST made off the main
 * thread; its callback runs on the main thread with the JSON array that the server answered.
 */
public class Network {

    private static Network _instance;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread started the
     * request.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public interface ApiCallback {
        void onResponse(boolean success, JSONArray result);
    }

    public static Network instance() {
        if (_instance == null) _instance = new Network();
        return _instance;
    }

    public void getShops(Location location, ApiCallback callback) {
        // Coordinates are not URL-encoded; Double's text, e.g. "lat=40.4168&lon=-3.7038", holds
        // only characters that need no escaping.
        post("shops", "lat=" + location.getLatitude() + "&lon=" + location.getLongitude(), callback);
    }

    public void sendCallMeRequest(String offerId, ApiCallback callback) {
        // The phone number is read from preferences now, "" if none was saved, so it must be saved
        // before this call.
        post("callme", shopParams(offerId) + "&phone=" + encode(Config.instance().getUserPhoneNumber()), callback);
    }

    public void sendCallStatistics(String offerId, ApiCallback callback) {
        post("statistics", shopParams(offerId), callback);
    }

    private String shopParams(String offerId) {
        JSONObject shop = Config.instance().getFavoriteShopData();
        // E.g. offer "of-7" with a favourite shop whose idbf is "201" gives
        // "offerId=of-7&idbf=201"; with no favourite saved, idbf is sent empty.
        return "offerId=" + encode(offerId) + "&idbf=" + encode(shop == null ? "" : shop.optString("idbf"));
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, but a null value throws here; the catch wraps it in a
            // RuntimeException on the caller's thread, before any thread starts.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void post(final String path, final String params, final ApiCallback callback) {
        // Computed on the calling thread, so a later change to api_server does not affect a
        // request already started.
        final String url = Config.api_server + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray result = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Enabling output makes HttpURLConnection send a POST instead of a GET.
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(params.getBytes("UTF-8"));
                    os.close();
                    // Any status other than 200 leaves result null and the body unread, so the
                    // callback gets success false.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The body must be a JSON array; an object such as an error message throws
                        // a JSONException, is caught below and ends as a failure.
                        result = new JSONArray(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // A refused connection, an I/O error or bad JSON all end the same way, as a
                    // null result.
                    e.printStackTrace();
                }
                // A final copy is needed so the inner Runnable can capture it.
                final JSONArray response = result;
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs once per request, on success or failure; nothing here checks
                        // whether the screen that asked still exists, so callbacks must cope with
                        // arriving after it is gone.
                        callback.onResponse(response != null, response);
                    }
                });
            }
        }).start();
    }
}
