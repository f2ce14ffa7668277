package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvevia.kingidsdk.entities.AccessToken;

import kingid.sdk.internal.Utils;

import org.junit.Rule;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class KingIdAuthenticationTest {

    private static final String REDIRECT = "https://app.example/cb";

    @Rule
    public final LoginExampleTest.StandIn standIn = new LoginExampleTest.StandIn();

    @Test
    public void codeFromLoginAddressSwapsOnceForToken() throws Exception {
        String path = KingIdAuthentication.login("app", true, "g id", false, "fb", "1", REDIRECT,
                REDIRECT, "cs", "st&x", "openid");
        assertTrue(path, path.contains("&google_client_id=g+id") && path.contains("&state=st%26x"));
        assertFalse(path, path.contains("fb_app_id"));
        HttpURLConnection page = (HttpURLConnection) new URL(standIn.server.address() + path).openConnection();
        page.setInstanceFollowRedirects(false);
        Map<String, String> redirect = Utils.getQueryParams(new URL(page.getHeaderField("Location")));
        assertEquals("st&x", redirect.get("state"));

        String code = redirect.get("code");
        AccessToken token = AccessToken.convertToObj(KingIdAuthentication.getToken("app", "secret", REDIRECT, code, false));
        assertNotNull(token);
        assertFalse(token.getAccessToken().isEmpty());
        assertNull(AccessToken.convertToObj(KingIdAuthentication.getToken("app", "secret", REDIRECT, code, false)));
        standIn.server.stop();
        assertNull(KingIdAuthentication.getToken("app", "secret", REDIRECT, code, false));
    }

    @Test
    public void logoutAddressFollowsDevFlag() {
        System.clearProperty("kingid.server");
        assertEquals("https://auth-dev.example/oauth/logout", KingIdAuthentication.logout(true));
        assertEquals("https://auth.example/oauth/logout", KingIdAuthentication.logout(false));
    }
}
