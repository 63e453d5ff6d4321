/*
 * Pairs each provider path with the integer code reported for it. ASSET_ID's last path segment is
 * the row id that the provider reads back with getLastPathSegment.
 */
package com.qualadex.android.provider;

/**
 * The database provider's URIs: each path under the provider's authority and its match code.
 */
public enum DatabaseUriEnum {

    ASSETS("assets", 1),
    ASSET_ID("assets/#", 2);

    public final String path;
    public final int code;

    DatabaseUriEnum(String path, int code) {
        this.path = path;
        this.code = code;
    }
}
