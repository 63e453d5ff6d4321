/*
 * Keeps assets in one SQLite table and serves it through the content provider calls. onCreate only
 * builds the URI matcher and the open helper; the database file is created on the first query or
 * write. Query, update and delete share one rule: a URI naming a single asset replaces the
 * caller's selection with an id match, while the collection URI uses the caller's selection as
 * given.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;

/**
 * The app's database: assets stored as rows of JSON by id, reached by the URIs of
 * {@link DatabaseUriEnum}.
 */
public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.springerpub.nursinghomeadmin.provider.DatabaseProvider";
    private static final String TABLE_ASSETS = "assets";
    /**
     * The id from the URI goes in as a bound selection argument and is never joined into the SQL
     * text.
     */
    private static final String ID_SELECTION = AssetHelper.COLUMN_ID + " = ?";

    private DatabaseProviderUriMatcher mUriMatcher;
    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "qualadex.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The id column is INTEGER PRIMARY KEY, so it is SQLite's rowid, which is why insert
            // can hand the stored id back as the row id.
            db.execSQL("CREATE TABLE " + TABLE_ASSETS + " (" + AssetHelper.COLUMN_ID + " INTEGER PRIMARY KEY, " + AssetHelper.COLUMN_JSON + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new DatabaseProviderUriMatcher();
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Debug.v("uri: %s", uri);

        // For a URI ending in /assets/7, the caller's selection and arguments are dropped and
        // replaced with the id column equal to "7". With the collection URI, a null selection
        // returns every row.
        if (mUriMatcher.matchUri(uri) == DatabaseUriEnum.ASSET_ID) {
            selection = ID_SELECTION;
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mOpenHelper.getReadableDatabase().query(TABLE_ASSETS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A row with the same id is replaced.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Debug.v("uri: %s", uri);

        // The match result is not used, because every row goes to the one assets table, but the
        // URI still passes through the matcher.
        mUriMatcher.matchUri(uri);
        // CONFLICT_REPLACE removes a row with the same id before inserting, so storing id 2 twice
        // leaves one row holding the second JSON. The returned rowid is that id, giving ASSETS_URI
        // with /2 appended; a failed insert returns -1, which is appended instead.
        long id = mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_ASSETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(AssetHelper.ASSETS_URI, id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Debug.v("uri: %s", uri);

        // Same id rule as query. With the collection URI and a null selection, every row is
        // deleted; the number of deleted rows is returned.
        if (mUriMatcher.matchUri(uri) == DatabaseUriEnum.ASSET_ID) {
            selection = ID_SELECTION;
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mOpenHelper.getWritableDatabase().delete(TABLE_ASSETS, selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Debug.v("uri: %s", uri);

        // Same id rule again; the result is the number of changed rows, 0 when no row has that id.
        if (mUriMatcher.matchUri(uri) == DatabaseUriEnum.ASSET_ID) {
            selection = ID_SELECTION;
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return mOpenHelper.getWritableDatabase().update(TABLE_ASSETS, values, selection, selectionArgs);
    }
}
