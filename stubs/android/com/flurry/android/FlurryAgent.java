package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics client, which is not served in a form with these calls. It
 * sends nothing: events are only written to the log.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.d("FlurryAgent", "init");
    }

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", eventId);
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "onEndSession");
    }
}
