package kingid.sdk.internal;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The object that the sign-in pages reach as "KingBridgeHandler".
 */
public class JsBridgeHandler {

    private final WebView webView;
    private final Activity activity;

    public JsBridgeHandler(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }
}
