/*
 * Keeps one AppAsset shared across the process, created lazily. The first getInstance call loads
 * it through the content resolver and falls back to a new empty asset, and destroy clears it so
 * the next call loads it again.
 */
package com.qualadex.android.model;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;

public class App {

    private static AppAsset sInstance;

    public static void destroy() {
        Debug.v();

        sInstance = null;
    }

    public static synchronized AppAsset getInstance(@NonNull Context context) {
        Debug.v();

        if (sInstance == null) {
            // Populate the instance from the database.
            ContentResolver assetResolver = context.getContentResolver();

            sInstance = AssetHelper.loadAppAsset(assetResolver, 965029913);

            // If there was no asset entry, create an empty one.
            if (sInstance == null) {
                // Because of this fallback, getInstance never returns null to callers.
                sInstance = new AppAsset();
            }
        }

        return sInstance;
    }
}
