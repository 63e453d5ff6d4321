/*
 * Wraps android.util.Log under one fixed tag. Each message is prefixed with the class and method
 * that called the Debug method, which caller() finds by walking the stack of a fresh Throwable.
 */
package com.qualadex.android;

import android.util.Log;

import java.util.Locale;

/**
 * Verbose and error logging over android.util.Log, tagged with the calling class and method.
 */
public class Debug {

    private static final String TAG = "Qualadex";

    public static void e(Throwable throwable) {
        Log.e(TAG, caller(), throwable);
    }

    public static void v() {
        Log.v(TAG, caller());
    }

    public static void v(Object object) {
        Log.v(TAG, caller() + ": " + object);
    }

    public static void v(String format, Object... args) {
        // Locale.US keeps numbers formatted the same way whatever the device locale is.
        Log.v(TAG, caller() + ": " + String.format(Locale.US, format, args));
    }

    private static String caller() {
        // [0] is this method and [1] the Debug method that called it.
        StackTraceElement element = new Throwable().getStackTrace()[2];
        return element.getClassName() + "." + element.getMethodName();
    }
}
