/*
 * Runs an OAuth authorization-code sign-in inside a WebView and reports the outcome to a callback
 * taken from the shared controller's config. onCreate reads the start URI from the intent, and
 * configureWebView loads it. WebClient checks each navigation through handleUrl: ordinary pages
 * load with a progress dialog, while a URL starting with the configured redirect URI is
 * intercepted for its code query parameter. A valid code is exchanged off the main thread by
 * TokenExchangeTask, which stores the token and posts success back to the UI thread. Most failure
 * paths finish the activity and call onFailed with a numeric code, and backing out of the first
 * page calls onCancel.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.JsBridgeHandler;
import kingid.sdk.internal.Logger;
import kingid.sdk.internal.SslUtils;
import kingid.sdk.internal.Utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solvevia.kingidsdk.entities.AccessToken;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Activity that runs the KingID login flow in a WebView.
 */
public class KingIdAuthenActivity extends Activity {

    /**
     * Log tag handleUrl passes to Logger; it is the fully qualified class name.
     */
    public static final String TAG = KingIdAuthenActivity.class.getName();

    /**
     * The url.
     */
    public String url = "";

    /**
     * Production notice address. onCreate replaces it with the dev or production address according
     * to config.isDev(), and handleUrl compares each navigation against it, ignoring case, to
     * detect a rejected app.
     */
    public String invalidAppUrl = "https://auth.example/sdk/notice/invalidApp";

    /**
     * The web view.
     */
    public WebView webView;

    /**
     * The empty view.
     */
    public TextView emptyView;

    /**
     * The progress dialog.
     */
    public ProgressDialog progressDialog;

    /**
     * Read from the ACTION_TYPE extra and stays 0 when the extra is absent. Only the value 2
     * changes anything: onCreate then appends a change_pass flag to the start URL.
     */
    public int actionType;

    /**
     * Assigned from the config in onCreate once the config check passes; every outcome is reported
     * through it, and each use checks it for null first.
     */
    public OnKingIdLoginCallback callback;


    /**
     * Handles web client events.
     */
    public class WebClient extends WebViewClient {

        /**
         * Kept so handleUrl can check network availability with an activity context.
         */
        private KingIdAuthenActivity activity;


        public WebClient(KingIdAuthenActivity activity) {
            super();
            this.activity = activity;
        }

        /**
         * Returning true stops the WebView from loading the URL itself. handleUrl answers the
         * opposite question (true means let it load), hence the negation.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = "";
            // If this check fails, url stays empty, which handleUrl treats as a failed load and
            // reports as 401.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // only valid for API level >= 21
                url = request.getUrl().toString();
            }
            Logger.log("shouldOverrideUrlLoading: " + url);
            return !handleUrl(view, url);
        }

        /**
         * Older-platform entry point, with the same inversion of handleUrl's answer as the
         * request-based overload.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // this is valid for API level < 21
            Logger.log("shouldOverrideUrlLoading: " + url);
            return !handleUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.log("onPageStarted: " + url);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page makes the WebView visible and drops the progress dialog.
            // revealWebView returns early when the controller is missing or exiting the login is
            // disabled.
            Logger.log("onPageFinished: " + url);
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            dismissProgressDialog();
            revealWebView();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images or scripts are ignored; only a main-frame
            // failure ends the flow.
            if (!request.isForMainFrame()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.log("onPageFinished: " + error.getDescription());
            }
            dismissProgressDialog();
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Defaults used below API 23, where the error's description and code can't be read:
            // the message is unknown_error and the code is 300.
            String errorMessage = getString(R.string.unknown_error);
            int errorCode = 300;
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                emptyView.setText(error.getDescription());
                errorMessage = String.valueOf(error.getDescription());
                errorCode = error.getErrorCode();
            } else {
                emptyView.setText(getString(R.string.unknown_error));
            }
            if (callback != null) {
                if (error == null) errorCode = 300;
                KingIdException exception = new KingIdException(errorCode, errorMessage);
                callback.onFailed(exception);
            }
        }

        /**
         * Also runs revealWebView as soon as the new page's content becomes visible, before
         * onPageFinished.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            revealWebView();
        }

        /**
         * Callback used on older platforms; it passes the platform's own error code and
         * description straight to onFailed.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("onPageFinished: " + description + " failingUrl: " + failingUrl);
            dismissProgressDialog();
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            emptyView.setText(description);
            finish();
            if (callback != null) {
                KingIdException exception = new KingIdException(errorCode, description);
                callback.onFailed(exception);
            }

        }

        /**
         * handleSslError either proceeds past the certificate error or shows a dialog whose button
         * cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handleSslError(view, handler, error);
        }

        private void revealWebView() {
            if (KingIdController.shared() == null || KingIdController.shared().isDisableExitLogin())
                return;
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        /**
         * Decides whether a navigation may load: true lets the WebView load it, false means it was
         * handled here. Each call first clears the error view and the dialog, then checks in
         * order: an empty URL (fails with 401), no network (shows a tappable message, no
         * callback), the invalid-app notice (fails with 100), a missing config (fails with 101),
         * and the redirect URI, which is intercepted. Any other URL loads with a progress dialog.
         */
        private boolean handleUrl(WebView view, String url) {
            if (TextUtils.isEmpty(url)) {
                Logger.log(TAG, "Url loading is empty");
                view.stopLoading();
                finish();
                if (callback != null) {
                    KingIdException exception = new KingIdException(401, getString(R.string.str_network_err));
                    callback.onFailed(exception);
                }
                return false;
            } else {
                // When load page error, emptyview is show, when reload or redirect to another page
                // it should be hidden this empty view
                emptyView.setVisibility(View.GONE);
                emptyView.setOnClickListener(null);
                dismissProgressDialog();
                if (!Utils.isNetworkAvailable(activity)) { // Processing when network unavailable
                    Logger.log(TAG, "Invalid application");
                    webView.setVisibility(View.GONE);
                    emptyView.setText(getString(R.string.str_network_unavaiable_click));
                    emptyView.setVisibility(View.VISIBLE);
                    // Tapping the message calls revealWebView, and the activity stays open
                    // meanwhile.
                    emptyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            revealWebView();
                        }
                    });
                    return false;
                } else if (url.equalsIgnoreCase(invalidAppUrl)) {
                    Logger.log(TAG, "Invalid application");
                    view.stopLoading();
                    finish();
                    if (callback != null) {
                        KingIdException exception = new KingIdException(100, getString(R.string.str_invalid_application));
                        callback.onFailed(exception);
                    }
                    return false;
                } else {
                    KingIdController.Config config = null;
                    if (KingIdController.shared() != null) {
                        config = KingIdController.shared().getConfig();
                    }
                    if (config == null) {
                        view.stopLoading();
                        dismissProgressDialog();
                        finish();
                        if (callback != null) {
                            KingIdException exception = new KingIdException(101, getString(R.string.str_instance_null));
                            callback.onFailed(exception);
                        }
                        return false;
                    }
                    final String redirectUri = config.getRedirectUri();
                    // Prefix match that ignores case, so anything after the redirect URI does not
                    // matter. Example: with redirect URI R, the URL R?code=abc&state=s matches and
                    // yields the code abc.
                    if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
                        String code; // authorization code
                        // Hidden so the redirect page is not shown while the token is fetched.
                        webView.setVisibility(View.INVISIBLE);
                        webView.stopLoading();
                        // get response code from callback
                        try {
                            URL uri = new URL(url);
                            // A malformed URL throws here and falls to the catch below, which
                            // fails with 401.
                            Map<String, String> query = Utils.getQueryParams(uri);
                            // A redirect with no code parameter fails with 401. A code parameter
                            // that is present but empty fails with 505.
                            if (query.containsKey("code")) {
                                code = query.get("code");
                                if (TextUtils.isEmpty(code)) {
                                    dismissProgressDialog();
                                    finish();
                                    if (callback != null) {
                                        KingIdException exception = new KingIdException(505,
                                                getString(R.string.str_getauthen_code));
                                        callback.onFailed(exception);
                                    }
                                    return false;
                                } else {
                                    // when get valid code, continue get access token
                                    startTokenRequest(code, redirectUri);
                                    // The exchange runs on its own thread, and this dialog stays
                                    // up until TokenExchangeTask dismisses it on the UI thread.
                                    showProgressDialog();
                                    return false;
                                }
                            } else {
                                finish();
                                if (callback != null) {
                                    KingIdException exception = new KingIdException(401, getString(R.string.str_getauthen_code));
                                    callback.onFailed(exception);
                                }
                                return false;
                            }
                        } catch (Exception e) {
                            finish();
                            if (callback != null) {
                                KingIdException exception = new KingIdException(401, getString(R.string.str_getauthen_code));
                                callback.onFailed(exception);
                            }
                            return false;
                        }
                    } else {
                        // Any non-redirect URL loads in the visible WebView behind a progress
                        // dialog.
                        webView.setVisibility(View.VISIBLE);
                        showProgressDialog();
                        return true;
                    }
                }
            }
        }
    }


    /**
     * The Class TokenExchangeTask.
     */
    public class TokenExchangeTask implements Runnable {

        /**
         * Holds the values for one code exchange. The code and redirect URI are final because the
         * background thread reads them.
         */
        private KingIdAuthenActivity activity;
        private final String code;
        private final String redirectUri;

        public TokenExchangeTask(KingIdAuthenActivity activity, String redirectUri, String code) {
            this.activity = activity;
            this.redirectUri = redirectUri;
            this.code = code;
        }

        /**
         * Runs on the thread started by startTokenRequest, because getToken does blocking network
         * I/O; results reach the UI only through runOnUiThread.
         */
        @Override
        public void run() {
            KingIdController.Config config = null;
            if (KingIdController.shared() != null) {
                config = KingIdController.shared().getConfig();
            }
            if (config == null) {
                dismissProgressDialog();
                finish();
                if (callback != null) {
                    KingIdException exception = new KingIdException(101, getString(R.string.str_instance_null));
                    callback.onFailed(exception);
                }
                return;
            }
            // we exchange the code for a token
            final AccessToken token = AccessToken.convertToObj(KingIdAuthentication.getToken(config.getClientId(),
                    config.getClientSecret(),
                    redirectUri,
                    code, config.isDev()));

            // A null token and a token with an empty access token value both end the flow with 404
            // and str_token_invalid.
            if (token == null || TextUtils.isEmpty(token.getAccessToken())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        finish();
                        if (callback != null) {
                            KingIdException exception = new KingIdException(404, getString(R.string.str_token_invalid));
                            callback.onFailed(exception);
                        }
                    }
                });
            } else {
                // The token is stored through the config's context on this thread, and only
                // afterwards is success posted to the UI thread.
                AccessToken.setAccessToken(config.getContext(), token);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        finish();
                        if (callback != null) {
                            callback.onSuccess(token);
                        }
                    }
                });
            }
        }
    }

    /**
     * Orientation comes from the controller when one exists, otherwise full sensor, and is
     * requested before super.onCreate and setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        if (KingIdController.shared() != null) {
            orientation = KingIdController.shared().orientation();
        }
        setRequestedOrientation(orientation);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);
        final Intent intent = getIntent();
        if (intent.hasExtra("ACTION_TYPE")) {
            actionType = intent.getIntExtra("ACTION_TYPE", 1);
        }
        if (intent.hasExtra("URI")) {
            url = intent.getStringExtra("URI");
        }
        // Appends with an ampersand, so the URI must already carry a query string. Example: a URI
        // ending in authorize?client_id=a becomes authorize?client_id=a&change_pass=1.
        if (actionType == 2) {
            url = url.concat("&change_pass=1");
        }

        progressDialog = new ProgressDialog(this);

        emptyView = findViewById(R.id.textview_empty);
        webView = findViewById(R.id.webview_login_native);

        KingIdController.Config config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        // Without a config the activity closes before init, so the WebView never loads anything.
        if (config == null) {
            dismissProgressDialog();
            finish();
            if (callback != null) {
                KingIdException exception = new KingIdException(101, getString(R.string.str_instance_null));
                callback.onFailed(exception);
            }
            return;
        }
        invalidAppUrl = config.isDev() ? "https://auth-dev.example/sdk/notice/invalidApp" : "https://auth.example/sdk/notice/invalidApp";
        this.callback = config.getCallback();
        // init runs last, after callback and invalidAppUrl are set, because page navigations read
        // both.
        init();
    }

    /**
     * Back first steps through the WebView history. Only on the first page does it either do
     * nothing, when exiting the login is disabled, or finish and report onCancel.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        } else {
            if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin()) {
                return;
            }
            finish();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * Any exception from dismiss is swallowed, including the one a null dialog raises after an
     * earlier dismissal, so repeated calls are harmless. Clearing the field means
     * showProgressDialog always builds a fresh dialog.
     */
    public final void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        progressDialog = null;
    }

    /**
     * Replaces the field with a new dialog on each call. Cancelling it with back finishes the
     * activity without a callback, and touching outside does nothing.
     */
    public final void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Initialize the activity
     */
    public final void init() {
        configureWebView();
    }

    /**
     * Start token request.
     *
     * @param code the code
     */
    public final void startTokenRequest(String code, String redirectUri) {
        // Starts TokenExchangeTask on a plain new thread. The task's constructor takes redirectUri
        // before code, the reverse of this method's parameter order.
        new Thread(new TokenExchangeTask(this, redirectUri, code)).start();
    }

    /**
     * Configures the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView() {

        emptyView.setVisibility(View.GONE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Page script runs with DOM storage enabled, and the bridge object is exposed to it under
        // the name KingBridgeHandler.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.addJavascriptInterface(new JsBridgeHandler(webView, this), "KingBridgeHandler");
        // The client is installed before loadUrl so that page events and errors of the very first
        // load reach WebClient.
        webView.setWebViewClient(new WebClient(this));
        String userAgent = webView.getSettings().getUserAgentString();
        // The default agent string is kept, and an SDK marker is appended after a space.
        String newUserAgent = userAgent + " KingIDSDk-Android/1.1.2-outside";
        webView.getSettings().setUserAgentString(newUserAgent);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    /**
     * Display WebView SSL error.
     *
     * @param view           WebView.
     * @param sslErrorHandler SslErrorHandler.
     * @param sslError       SslError.
     */
    public final void handleSslError(WebView view, final SslErrorHandler sslErrorHandler,
                                SslError sslError) {
        // Proceeds only if the error is not a host mismatch and each X509TrustManager from
        // SslUtils accepts the certificate. Any exception lands in the catch, including a
        // rejection from checkServerTrusted or having no X509 manager at all. The catch shows a
        // non-cancelable dialog instead.
        try {
            if (sslError.hasError(SslError.SSL_IDMISMATCH)) {
                throw new CertificateException("Host name mismatch");
            }
            // Use trust manager to attempt to get certificate
            TrustManager[] trustManagers = SslUtils.getTrustManagers();
            boolean verified = false;
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;

                    // The certificate's encoded bytes are read back from its saved-state bundle
                    // under x509-certificate and parsed as X.509 before the trust check.
                    Bundle bundle = SslCertificate.saveState(sslError.getCertificate());
                    X509Certificate certificate = null;
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    if (bytes != null) {
                        CertificateFactory certificateFactory =
                                CertificateFactory.getInstance("X.509");
                        certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    // If certificate is trusted, continue loading page
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{certificate}, "ECDH_RSA");
                    verified = true;
                }
            }
            if (!verified) {
                throw new CertificateException("No X509TrustManager available");
            }
            Logger.log("Certificate from " + sslError.getUrl() + " is trusted.");
            sslErrorHandler.proceed();
        } catch (Exception e) {
            Logger.log("Failed to access " + sslError.getUrl() + ". Error: " + sslError.getPrimaryError());

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            String message;
            // The message is picked from the primary error; the host-mismatch case also covers the
            // explicit throw above.
            switch (sslError.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    message = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Giấy chứng nhận không đáng tin cậy.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Máy chủ không hợp lệ.";
                    break;
                default:
                    message = "SSL Certificate error.";
                    break;
            }
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setCancelable(false);

            // This is the dialog's only button and it cancels the handler, so the page does not
            // load; the dialog can't be dismissed any other way.
            builder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslErrorHandler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
