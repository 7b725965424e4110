// Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which is not served: it sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
