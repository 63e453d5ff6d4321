/*
 * Gson model of the app settings row, in which only the exposed product_vars map of var name to
 * value is read. The map starts out empty, so JSON without product_vars leaves it empty rather
 * than null.
 */
package com.qualadex.android.model;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings from the backend: the product vars replace screen texts by name.
 */
public class AppAsset {

    @Expose
    private Map<String, String> product_vars = new HashMap<>();

    public Map<String, String> getProductVars() {
        return product_vars;
    }
}
