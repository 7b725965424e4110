// Stand-in for Crittercism crash reporting (com.crittercism.app.Crittercism), which is not served: it sends nothing.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
    public static void initialize(Context context, String appId) {
    }

    public static void setUsername(String userName) {
    }
}
