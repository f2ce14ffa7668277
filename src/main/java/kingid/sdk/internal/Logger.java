package kingid.sdk.internal;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log.
 */
public class Logger {

    public static final String TAG = "KingIdSDK";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
