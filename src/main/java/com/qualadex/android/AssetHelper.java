/*
 * Reads and writes JSON rows of the assets table through the app's content provider and turns them
 * into model objects with BaseSerializer. loadAsset is the shared read path: it queries the row
 * URI made from ASSETS_URI plus the id, reads the json column of the first row and parses it into
 * the requested type. loadAppAsset and loadUser only choose that type. storeUser goes the other
 * way: it inserts the user's id and exposed-field JSON at ASSETS_URI. loadProductVar never touches
 * the provider and reads the product vars through App instead.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.user.BaseSerializer;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.android.provider.DatabaseUriEnum;

/**
 * Loads and stores assets, rows of JSON by id, through the database provider.
 */
public class AssetHelper {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JSON = "json";
    /**
     * ContentUris.withAppendedId turns this into the URI of one row, ending in /7 for id 7.
     */
    public static final Uri ASSETS_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/" + DatabaseUriEnum.ASSETS.path);

    @Nullable
    private static <T> T loadAsset(@NonNull ContentResolver contentResolver, int id, Class<T> type) {
        // try-with-resources closes the cursor on every path, including when fromJson throws, and
        // it allows the query to return a null cursor.
        try (Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ASSETS_URI, id), new String[]{COLUMN_JSON}, null, null, null)) {
            // A null cursor or a query with no rows gives null instead of an exception, and only
            // the first row is ever read.
            if (cursor != null && cursor.moveToFirst()) {
                return BaseSerializer.fromJson(cursor.getString(0), type);
            }
        }
        return null;
    }

    @Nullable
    public static AppAsset loadAppAsset(@NonNull ContentResolver contentResolver, int id) {
        Debug.v("id: %d", id);

        return loadAsset(contentResolver, id, AppAsset.class);
    }

    /**
     * The named product var of the app asset, else the default.
     */
    public static String loadProductVar(@NonNull Context context, @NonNull String name, @Nullable String defaultValue) {
        String productVar = App.getInstance(context).getProductVars().get(name);
        // A name that is missing, or mapped to null, yields defaultValue.
        return productVar != null ? productVar : defaultValue;
    }

    @Nullable
    public static UserAsset loadUser(@NonNull Context context, int id) {
        Debug.v("id: %d", id);

        return loadAsset(context.getContentResolver(), id, UserAsset.class);
    }

    public static void storeUser(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v("id: %d", user.getId());

        ContentValues values = new ContentValues();
        // The id goes into its own column as well as into the JSON, so loadUser can later find the
        // row by that id.
        values.put(COLUMN_ID, user.getId());
        values.put(COLUMN_JSON, user.toJson());

        context.getContentResolver().insert(ASSETS_URI, values);
    }
}
