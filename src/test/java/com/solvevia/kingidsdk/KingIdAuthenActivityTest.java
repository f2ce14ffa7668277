package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kingid.sdk.internal.JsBridgeHandler;
import kingid.sdk.internal.SslUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class KingIdAuthenActivityTest {

    private static final String REDIRECT = "https://app.example/kingid/callback";

    @Rule
    public final LoginExampleTest.StandIn standIn = new LoginExampleTest.StandIn();

    private LoginExampleTest.Result result;
    private Activity app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        result = new LoginExampleTest.Result();
        KingIdController.init(new KingIdController.Config(app, "app", "secret", REDIRECT, false, result));
    }

    private KingIdAuthenActivity open() {
        return Robolectric.buildActivity(KingIdAuthenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static WebViewClient client(KingIdAuthenActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private void assertFailed(int code, KingIdAuthenActivity activity) throws InterruptedException {
        result.await();
        assertEquals(code, result.failure.getCode());
        assertTrue(activity.isFinishing());
        result.failure = null;
    }

    /** A page's request, for the main frame or for a part of it such as an image. */
    private static WebResourceRequest request(final boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "isForMainFrame".equals(method.getName()) ? mainFrame : null;
                    }
                });
    }

    @Test
    public void changePasswordOpensPageWithOrientationAndBridge() {
        KingIdController.shared().setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        KingIdController.shared().changePassword(app);
        KingIdAuthenActivity activity = open();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(standIn.server.address() + "/oauth/authorize?client_id=app&"));
        assertTrue(url, url.endsWith("&change_pass=1"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("KingBridgeHandler") instanceof JsBridgeHandler);
    }

    @Test
    public void backGoesBackThenCancelsUnlessExitDisabled() {
        KingIdController.shared().login(app);
        KingIdAuthenActivity activity = open();
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);

        KingIdController.shared().setDisableExitLogin(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(result.cancelled);

        KingIdController.shared().setDisableExitLogin(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(result.cancelled);
    }

    @Test
    public void failuresReachOnFailedWithTheirCodes() throws Exception {
        KingIdController.shared().login(app);
        KingIdAuthenActivity activity = open();
        WebViewClient client = client(activity);
        WebResourceError timeout = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_TIMEOUT;
            }

            @Override
            public CharSequence getDescription() {
                return "timeout";
            }
        };
        client.onReceivedError(activity.webView, request(false), timeout);
        assertFalse(activity.isFinishing());
        assertNull(result.failure);

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, ""));
        assertFailed(401, activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, activity.invalidAppUrl));
        assertFailed(100, activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, REDIRECT + "?state=x"));
        assertFailed(401, activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, REDIRECT + "?code=&state=x"));
        assertFailed(505, activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, REDIRECT + "?code=not-issued"));
        assertFailed(404, activity);
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", REDIRECT);
        assertFailed(WebViewClient.ERROR_HOST_LOOKUP, activity);
        client.onReceivedError(activity.webView, request(true), timeout);
        assertFailed(WebViewClient.ERROR_TIMEOUT, activity);

        KingIdController.init(null);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, REDIRECT + "?code=abc"));
        assertFailed(101, activity);
        assertNull(result.token);
    }

    @Test
    public void noNetworkShowsTapText() {
        KingIdController.shared().login(app);
        KingIdAuthenActivity activity = open();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, standIn.server.address() + "/page"));
        TextView empty = activity.findViewById(R.id.textview_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.str_network_unavaiable_click), empty.getText().toString());
        assertEquals(View.GONE, activity.webView.getVisibility());
    }

    @Test
    public void sslErrorProceedsWhenTrustedElseDialogCancels() throws Exception {
        KingIdController.shared().login(app);
        KingIdAuthenActivity activity = open();
        X509Certificate trusted = ((X509TrustManager) SslUtils.getTrustManagers()[0]).getAcceptedIssuers()[0];
        SslCertificate certificate = new SslCertificate(trusted);
        Handler handler = new Handler();

        client(activity).onReceivedSslError(activity.webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, REDIRECT));
        assertEquals("proceed", handler.answer);

        handler = new Handler();
        client(activity).onReceivedSslError(activity.webView, handler, new SslError(SslError.SSL_IDMISMATCH, certificate, REDIRECT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Máy chủ không hợp lệ.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(handler.answer);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", handler.answer);
    }

    /**
     * Records the answer to an SSL error.
     */
    static class Handler extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
