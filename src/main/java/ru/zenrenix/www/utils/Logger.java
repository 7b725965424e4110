/*
 * Sends all app logging to android.util.Log under one fixed tag. String.valueOf turns a null
 * message into the text "null" so the platform call always gets a string.
 */
package ru.zenrenix.www.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "TMDriver";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
