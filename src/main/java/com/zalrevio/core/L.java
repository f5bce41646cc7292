/*
 * Forwards debug and error messages, with an optional throwable, straight to android.util.Log
 * under the given tag.
 */
package com.zalrevio.core;

import android.util.Log;

/**
 * The plug-ins' log.
 */
public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
