/*
 * Holds one Bundle of navigation extras, which is never null because a null bundle becomes an
 * empty one.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where a screen leads: its extras (the user action, the email, the transitions) travel in one
 * bundle from the launching intent to each screen's arguments.
 */
public class NavigationItemAsset {

    private final Bundle mExtraBundle;

    public NavigationItemAsset(@Nullable Bundle extraBundle) {
        mExtraBundle = extraBundle != null ? extraBundle : new Bundle();
    }

    /**
     * A copy whose bundle can be changed without touching the original's.
     */
    public NavigationItemAsset(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        // new Bundle(Bundle) copies the mappings, so keys put on the copy don't reach the
        // original, though the values themselves are shared.
        this(new Bundle(navigationItemAsset.getExtraBundle()));
    }

    @NonNull
    public Bundle getExtraBundle() {
        // Returns the live bundle, so changes made through it are seen by everyone holding this
        // item.
        return mExtraBundle;
    }
}
