package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvevia.kingidsdk.entities.AccessToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import stubs.SignInServerStub;

/**
 * The example: an app logs in with KingID against the sign-in stand-in and prints the token it gets.
 * Run it with: mvn -q test -Dtest=LoginExampleTest
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExampleTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void logsInAndGetsToken() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        final Result result = new Result();
        KingIdController.init(new KingIdController.Config(app, "app", "secret",
                "https://app.example/KingID/callback", false, result)).login(app);

        // the SDK's login page opens the authorize address
        Intent intent = shadowOf(app).getNextStartedActivity();
        KingIdAuthenActivity login = Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup().get();
        WebView webView = login.webView;
        assertEquals(intent.getStringExtra("URI"), shadowOf(webView).getLastLoadedUrl());

        // the browser's part: the sign-in page redirects to the app's redirect uri with a code
        HttpURLConnection page = (HttpURLConnection) new URL(intent.getStringExtra("URI")).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);

        result.await();
        assertNotNull(result.token);
        System.out.println("KingID access token: " + result.token.getAccessToken());
        assertEquals(result.token.getAccessToken(), app.getSharedPreferences(AccessToken.PREFS, Activity.MODE_PRIVATE)
                .getString(AccessToken.KEY_ACCESS_TOKEN, null));
    }

    /**
     * Runs the sign-in stand-in on a free loopback port and points the SDK at it.
     */
    static class StandIn extends ExternalResource {
        SignInServerStub server;

        @Override
        protected void before() throws Exception {
            server = new SignInServerStub(0, Collections.singletonMap("app", "secret"));
            System.setProperty("kingid.server", server.address());
        }

        @Override
        protected void after() {
            System.clearProperty("kingid.server");
            server.stop();
        }
    }

    /**
     * Records what the SDK calls back.
     */
    static class Result implements OnKingIdLoginCallback {
        AccessToken token;
        KingIdException failure;
        boolean cancelled;

        @Override
        public void onSuccess(AccessToken token) {
            this.token = token;
        }

        @Override
        public void onFailed(KingIdException exception) {
            failure = exception;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        /** Runs the main looper until the token exchange has called back. */
        void await() throws InterruptedException {
            for (int i = 0; i < 500 && token == null && failure == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
