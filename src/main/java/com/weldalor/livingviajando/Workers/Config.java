/*
 * Keeps app settings in two places. init stores the Context and parses assets/CONFIG.json into the
 * static default_coordinates and api_server fields. The singleton's methods then read and write a
 * private SharedPreferences file named "config", which holds the favourite shop as JSON text, the
 * group flag and the user's phone number; they also build rounded backgrounds. Each instance
 * method uses _context, so it fails with a NullPointerException if init has not run.
 */
package com.weldalor.livingviajando.Workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App settings: the values read from assets/CONFIG.json and the user's choices kept in
 * SharedPreferences. init must be called with a Context before anything reads it.
 */
public class Config {

    /**
     * Public and mutable: setting its latitude changes it for every later reader, which the tests
     * rely on. Each init replaces it with a new Location.
     */
    public static Location default_coordinates;
    /**
     * Network puts a request path straight after this value with no separator, so it must end in
     * "/" for "shops" to become a path of its own.
     */
    public static String api_server;

    private static Config _instance;
    private Context _context;

    public static Config instance() {
        // Created on the first call; an instance made before init has a null context.
        if (_instance == null) _instance = new Config();
        return _instance;
    }

    public static void init(Context context) {
        // Stored before the asset is read, so the preferences still work if the JSON below fails.
        instance()._context = context;
        try {
            InputStream is = context.getAssets().open("CONFIG.json");
            // The \A delimiter makes the whole stream one token; an empty file makes next() throw,
            // which is caught below.
            JSONObject config = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
            is.close();
            JSONObject coordinates = config.getJSONObject("default_coordinates");
            // The provider name is only a label on the Location.
            default_coordinates = new Location("CONFIG.json");
            default_coordinates.setLatitude(coordinates.getDouble("lat"));
            default_coordinates.setLongitude(coordinates.getDouble("lon"));
            api_server = config.getString("api_server");
        } catch (Exception e) {
            // Any failure (missing asset, bad JSON, missing key) is only printed, and fields
            // already set keep their values; e.g. a missing "api_server" key leaves the new
            // default_coordinates in place and api_server unchanged, which is null on a first run.
            e.printStackTrace();
        }
    }

    private SharedPreferences prefs() {
        return _context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void setRoundedCorners(View view, int radius, int colorRes) {
        // A stroke of width 0 in the fill colour, so no border is visible.
        setRoundedCorners(view, radius, colorRes, 0, colorRes);
    }

    public void setRoundedCorners(View view, int radius, int colorRes, int strokeWidth, int strokeColorRes) {
        GradientDrawable background = new GradientDrawable();
        // The radius is in pixels, and the colours are resource ids resolved through the stored
        // context.
        background.setCornerRadius(radius);
        background.setColor(ContextCompat.getColor(_context, colorRes));
        background.setStroke(strokeWidth, ContextCompat.getColor(_context, strokeColorRes));
        // Replaces whatever background the view had.
        view.setBackground(background);
    }

    public void saveFavoriteShop(JSONObject shop) {
        // apply() writes to disk in the background, but reads in this process see the new value at
        // once.
        prefs().edit().putString("favorite_shop", shop.toString()).apply();
    }

    public JSONObject getFavoriteShopData() {
        String shop = prefs().getString("favorite_shop", null);
        try {
            // Both a missing entry and unparseable text give null, so callers must handle null, as
            // Network.shopParams does.
            return shop == null ? null : new JSONObject(shop);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getShopPhoneNumber(JSONObject shop) {
        // Gives "" both for a null shop and for a shop without "tlf", because optString defaults
        // to "".
        return shop == null ? "" : shop.optString("tlf");
    }

    public void saveEsUnGrupo(boolean esUnGrupo) {
        prefs().edit().putBoolean("es_un_grupo", esUnGrupo).apply();
    }

    public String getUserPhoneNumber() {
        // Gives "" until a number has been saved.
        return prefs().getString("user_phone_number", "");
    }

    public void saveUserPhoneNumber(String phoneNumber) {
        prefs().edit().putString("user_phone_number", phoneNumber).apply();
    }
}
