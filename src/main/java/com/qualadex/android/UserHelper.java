/*
 * Keeps the active user's id under one key in private shared preferences. UserUtils.storeUserThen
 * sets this id after a successful sign-in or sign-up.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Keeps the id of the signed-in user; 0 when there is none.
 */
public class UserHelper {

    private static final String PREFERENCES = "user";
    private static final String KEY_ACTIVE_USER = "key_active_user";

    public static int getActiveUser(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_ACTIVE_USER, 0);
    }

    public static void setActiveUser(@NonNull Context context, int userId) {
        // apply writes to disk in the background, but a following getActiveUser already sees the
        // new id in memory.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_ACTIVE_USER, userId).apply();
    }
}
