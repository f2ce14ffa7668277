package com.solvevia.kingidsdk.entities;

import android.content.Context;

import org.json.JSONObject;

public class AccessToken {

    public static final String PREFS = "kingid_sdk";
    public static final String KEY_ACCESS_TOKEN = "access_token";

    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Parses the token response; null when there is no token in it.
     */
    public static AccessToken convertToObj(String json) {
        try {
            return new AccessToken(new JSONObject(json).getString(KEY_ACCESS_TOKEN));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves the token in the app's preferences.
     */
    public static void setAccessToken(Context context, AccessToken token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCESS_TOKEN, token.getAccessToken()).apply();
    }
}
