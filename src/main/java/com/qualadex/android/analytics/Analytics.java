/*
 * Takes screen names, and events with optional string properties, and writes them to the verbose
 * log through Debug; nothing else is done with them.
 */
package com.qualadex.android.analytics;

import com.qualadex.android.Debug;

import java.util.HashMap;

/**
 * Stand-in for the analytics service: it only logs the events and screens it is given.
 */
public class Analytics {

    public static void tagScreen(String screen) {
        Debug.v("screen: %s", screen);
    }

    public static void trackEvent(String event) {
        // An empty map rather than null, so events without properties are logged as {}.
        trackEvent(event, new HashMap<>());
    }

    public static void trackEvent(String event, HashMap<String, String> properties) {
        Debug.v("event: %s, properties: %s", event, properties);
    }
}
