/*
 * Small UI helpers: showing and hiding the soft keyboard for a view through InputMethodManager,
 * and opening a URL in a Custom Tab with the builder's default options.
 */
package com.qualadex.android;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

public class Utils {

    public static void hideKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token, and 0 passes no hide flags.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The source names the screen the link was opened from.
     */
    public static void openUrlInCustomTabs(@NonNull Context context, @NonNull String url, String source) {
        // The source is only logged and has no effect on how the URL is opened.
        Debug.v("url: %s, source: %s", url, source);

        new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
    }

    public static void showKeyboard(@NonNull Context context, @NonNull View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may choose not to
        // show it.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
