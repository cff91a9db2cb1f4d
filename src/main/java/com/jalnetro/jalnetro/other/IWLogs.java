/*
 * Forwards debug, info, warning and error messages to android.util.Log only when BuildConfig.DEBUG
 * is true, so a release build logs nothing.
 */
package com.jalnetro.jalnetro.other;

import android.util.Log;

import com.jalnetro.jalnetro.BuildConfig;

/**
 * The app's logging: passes messages on to android.util.Log in debug builds only.
 */
public final class IWLogs {

    private IWLogs() {
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            // String.valueOf turns a null msg into the text "null" instead of passing null to Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
