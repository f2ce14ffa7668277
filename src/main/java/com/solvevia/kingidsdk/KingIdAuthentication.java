/*
 * Builds the sign-in server's OAuth addresses and performs the exchange of an authorization code
 * for a token over HTTP. server picks the dev or production base address, which a system property
 * can override. login builds the authorize path and query, logout builds the logout address, and
 * getToken posts the form; every parameter value passes through encode first.
 */
package com.solvevia.kingidsdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class KingIdAuthentication {

    /**
     * The sign-in server's address; the system property "kingid.server" points it elsewhere.
     */
    static String server(boolean dev) {
        return System.getProperty("kingid.server", dev ? "https://auth-dev.example" : "https://auth.example");
    }

    /**
     * Returns only the path and query, without the server address. Google and Facebook parameters
     * are added only when their flags are set. Example: clientId "a b" with every other value null
     * gives
     * /oauth/authorize?client_id=a+b&redirect_uri=&response_type=code&client_state=&state=&scope=.
     */
    public static String login(String clientId,
                                      boolean enableGoogle, String googleClientId, boolean enableFacebook, String fbAppName, String fbAppId, String fbRedirectUri,
                                      String redirectUri, String clientState, String state, String scope) {
        String query = "/oauth/authorize?client_id=" + encode(clientId)
                + "&redirect_uri=" + encode(redirectUri)
                + "&response_type=code"
                + "&client_state=" + encode(clientState)
                + "&state=" + encode(state)
                + "&scope=" + encode(scope);
        if (enableGoogle) {
            query += "&google_client_id=" + encode(googleClientId);
        }
        if (enableFacebook) {
            query += "&fb_app_name=" + encode(fbAppName) + "&fb_app_id=" + encode(fbAppId)
                    + "&fb_redirect_uri=" + encode(fbRedirectUri);
        }
        return query;
    }

    public static String logout(boolean dev) {
        return server(dev) + "/oauth/logout";
    }

    /**
     * Posts the authorization-code grant; gives the response body, or null when the server cannot be reached.
     */
    public static String getToken(String clientId,
                                         String clientSecret,
                                         String redirectUri,
                                         String code, boolean isDev) {
        String body = "grant_type=authorization_code&client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret)
                + "&redirect_uri=" + encode(redirectUri)
                + "&code=" + encode(code);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server(isDev) + "/oauth/token").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Status 400 or above reads the error stream, so an error body is returned just like a
            // success body and the caller must tell them apart.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read signals end of stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string, and anything else is form-encoded as UTF-8. Example:
            // "a b&c" becomes a+b%26c.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
