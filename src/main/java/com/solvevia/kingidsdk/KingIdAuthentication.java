package com.solvevia.kingidsdk;

public class KingIdAuthentication {

    native public static String login(String clientId,
                                      boolean enableGoogle, String googleClientId, boolean enableFacebook, String fbAppName, String fbAppId, String fbRedirectUri,
                                      String redirectUri, String clientState, String state, String scope);

    native public static String logout(boolean dev);

    native public static String getToken(String clientId,
                                         String clientSecret,
                                         String redirectUri,
                                         String code, boolean isDev);

}
