package com.solvevia.kingidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * Holds the app's KingID config and starts the login pages.
 */
public class KingIdController {

    private static KingIdController shared;

    private final Config config;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    private boolean disableExitLogin;

    private KingIdController(Config config) {
        this.config = config;
    }

    /**
     * Sets up the shared controller with the app's config.
     */
    public static KingIdController init(Config config) {
        shared = new KingIdController(config);
        return shared;
    }

    public static KingIdController shared() {
        return shared;
    }

    public Config getConfig() {
        return config;
    }

    public int orientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isDisableExitLogin() {
        return disableExitLogin;
    }

    public void setDisableExitLogin(boolean disableExitLogin) {
        this.disableExitLogin = disableExitLogin;
    }

    public void login(Activity activity) {
        start(activity, 1);
    }

    public void changePassword(Activity activity) {
        start(activity, 2);
    }

    private void start(Activity activity, int actionType) {
        String uri = KingIdAuthentication.server(config.isDev()) + KingIdAuthentication.login(config.getClientId(),
                config.enableGoogle, config.googleClientId, config.enableFacebook, config.fbAppName, config.fbAppId,
                config.fbRedirectUri, config.getRedirectUri(), config.clientState, config.state, config.scope);
        activity.startActivity(new Intent(activity, KingIdAuthenActivity.class)
                .putExtra("URI", uri).putExtra("ACTION_TYPE", actionType));
    }

    /**
     * The app's values for the login.
     */
    public static class Config {

        private final Context context;
        private final String clientId;
        private final String clientSecret;
        private final String redirectUri;
        private final boolean dev;
        private final OnKingIdLoginCallback callback;

        public boolean enableGoogle;
        public String googleClientId;
        public boolean enableFacebook;
        public String fbAppName;
        public String fbAppId;
        public String fbRedirectUri;
        public String clientState;
        public String state;
        public String scope;

        public Config(Context context, String clientId, String clientSecret, String redirectUri, boolean dev,
                      OnKingIdLoginCallback callback) {
            this.context = context;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.redirectUri = redirectUri;
            this.dev = dev;
            this.callback = callback;
        }

        public Context getContext() {
            return context;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public boolean isDev() {
            return dev;
        }

        public OnKingIdLoginCallback getCallback() {
            return callback;
        }
    }
}
