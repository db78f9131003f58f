/*
 * Static helpers that pass a tag and message straight to Android's Log, at debug, info or error
 * level.
 */
package com.drabeza.utils;

import android.util.Log;

public class EposiLog {

    public static void LogD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, message);
    }
}
