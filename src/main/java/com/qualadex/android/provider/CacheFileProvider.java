/*
 * Lets a client open files from the app's cache directory through content URIs, and supports only
 * openFile. Every other provider operation returns null or zero. A URI with any single path
 * segment under the authority matches. That segment is resolved against the cache directory and
 * checked by canonical path before the file is opened. Any other outcome ends in
 * IllegalArgumentException.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A non-database-backed {@link ContentProvider} that allows a client to open a file
 * in the {@link Context#getCacheDir()} directory.
 */
public class CacheFileProvider extends ContentProvider {

    /**
     * Incoming URIs are matched against this authority, so a URI with any other authority falls
     * through to the exception in openFile.
     */
    public static final String AUTHORITY = "com.springerpub.nursinghomeadmin" + ".cache";
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int PATH_SCREENSHOT = 1;

    public static final String SHARE_SCREENSHOT_NAME = "/screenshot";

    static {
        // The * pattern matches exactly one segment of any text, so AUTHORITY/screenshot matches
        // but a nested path such as AUTHORITY/a/b does not.
        sUriMatcher.addURI(AUTHORITY, "*", PATH_SCREENSHOT);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Return null for unknown type.
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Return null for unsupported operation.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Return null for unknown operation.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated.
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        Debug.v("uri: %s", uri);

        switch (sUriMatcher.match(uri)) {
            case PATH_SCREENSHOT: {
                try {
                    final Context context = getContext();

                    // getContext may return null; the request then skips the open and reaches the
                    // exception below.
                    if (context != null) {
                        final String name = uri.getLastPathSegment();

                        if (name != null) {
                            final File cacheDir = context.getCacheDir();
                            final File file = new File(cacheDir, name);

                            // Only allow files that resolve inside "cacheDir".
                            if (file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                                // A missing file raises FileNotFoundException, which is an
                                // IOException. It is therefore logged below, and the caller gets
                                // IllegalArgumentException instead.
                                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
                            }
                        }
                    }
                } catch (IOException e) {
                    Debug.e(e);
                }
            }
            // Every path that does not return ends here: no match, a null context or name, a file
            // outside the cache, or an I/O error.
            break;
        }

        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
}
