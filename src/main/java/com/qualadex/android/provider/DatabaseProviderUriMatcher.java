/*
 * Maps content URIs to DatabaseUriEnum constants for the database provider. The constructor
 * registers each constant's path and code with a UriMatcher and also indexes the constants by code
 * in a SparseArray. matchUri first turns a URI into a code and then looks up its constant. Both
 * lookups throw UnsupportedOperationException for unknown input.
 */
package com.qualadex.android.provider;

import android.content.UriMatcher;
import android.net.Uri;
import android.util.SparseArray;

public class DatabaseProviderUriMatcher {

    // ---------------------------------------------------------------------------------------------
    // region Variables
    // ---------------------------------------------------------------------------------------------

    private final UriMatcher mUriMatcher;
    private final SparseArray<DatabaseUriEnum> mEnumsMap;

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Constructor
    // ---------------------------------------------------------------------------------------------

    public DatabaseProviderUriMatcher() {
        mEnumsMap = new SparseArray<>();
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        buildUriMatcher();
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Initialization
    // ---------------------------------------------------------------------------------------------

    private void buildUriMatcher() {
        for (DatabaseUriEnum uri : DatabaseUriEnum.values()) {
            mUriMatcher.addURI(DatabaseProvider.AUTHORITY, uri.path, uri.code);
        }

        // The map is filled after the matcher, from the same values() list, so every code the
        // matcher can return has an entry.
        buildEnumsMap();
    }

    private void buildEnumsMap() {
        for (DatabaseUriEnum uri : DatabaseUriEnum.values()) {
            // If two constants share a code, the later one replaces the earlier in the map, and
            // matchCode returns it for both.
            mEnumsMap.put(uri.code, uri);
        }
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Code matching
    // ---------------------------------------------------------------------------------------------

    public DatabaseUriEnum matchCode(int code) {
        DatabaseUriEnum uriEnum = mEnumsMap.get(code);

        // UriMatcher.NO_MATCH is -1, so unless some constant uses -1 as its code, an unmatched URI
        // lands here.
        if (uriEnum == null) {
            // Unknown URI code.
            throw new UnsupportedOperationException("Unknown uri with code " + code);
        }

        return uriEnum;
    }

    public DatabaseUriEnum matchUri(Uri uri) {
        int code = mUriMatcher.match(uri);

        try {
            // The catch rethrows with the URI in the message instead of the code, and does not
            // keep the original exception as the cause.
            return matchCode(code);
        } catch (UnsupportedOperationException e) {
            // Unknown match code.
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
    }

    // endregion
}
