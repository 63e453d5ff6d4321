/*
 * Checks the local storage pieces without a backend: the cached app asset, the asset provider's
 * routing, the cache file provider's bounds, and UserRateLimit's JSON. Rows are written through
 * the content resolver, so each store goes through DatabaseProvider.insert, and App.destroy after
 * each test drops the cached app asset.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.user.UserRateLimit;
import com.qualadex.android.provider.CacheFileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void tearDown() {
        App.destroy();
    }

    /**
     * Writes one asset row; an existing row with the same id is replaced.
     */
    private void storeAsset(int id, String json) {
        ContentValues values = new ContentValues();
        values.put(AssetHelper.COLUMN_ID, id);
        values.put(AssetHelper.COLUMN_JSON, json);
        mResolver.insert(AssetHelper.ASSETS_URI, values);
    }

    @Test
    public void appAssetIsLoadedOnceUntilDestroyed() {
        // With no row stored yet, the app asset still loads, with an empty product vars map.
        AppAsset empty = App.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(empty.getProductVars().isEmpty());

        storeAsset(965029913, "{\"product_vars\":{\"greeting\":\"Hi\"}}");
        // The first loaded instance stays cached, so a row stored afterwards is not seen until
        // destroy.
        assertSame(empty, App.getInstance(RuntimeEnvironment.getApplication()));

        App.destroy();
        assertEquals("Hi", App.getInstance(RuntimeEnvironment.getApplication()).getProductVars().get("greeting"));
        assertEquals("Hi", AssetHelper.loadProductVar(RuntimeEnvironment.getApplication(), "greeting", "Hello"));
        // A key with no product var falls back to the default passed in.
        assertEquals("Hello", AssetHelper.loadProductVar(RuntimeEnvironment.getApplication(), "farewell", "Hello"));
    }

    @Test
    public void providerRoutesByUriAndRefusesUnknownOnes() {
        storeAsset(1, "{\"id\":1}");
        storeAsset(2, "{\"id\":2}");
        // Replaces row 2, so the table holds two rows and row 2 now carries the email.
        storeAsset(2, "{\"id\":2,\"email\":\"b@example.com\"}");

        try (Cursor all = mResolver.query(AssetHelper.ASSETS_URI, null, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        assertEquals("b@example.com", AssetHelper.loadUser(RuntimeEnvironment.getApplication(), 2).getEmail());
        // An id with no row loads as null.
        assertNull(AssetHelper.loadUser(RuntimeEnvironment.getApplication(), 3));

        // The path assets/users/1 fits neither provider path, so the query is refused with the URI
        // in the message.
        Uri unknown = Uri.withAppendedPath(AssetHelper.ASSETS_URI, "users/1");
        Exception e = assertThrows(UnsupportedOperationException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertEquals("Unknown uri " + unknown, e.getMessage());
    }

    @Test
    public void cacheFileProviderOpensOnlyCacheFiles() throws IOException {
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // One file inside the cache directory and one beside it, outside, so the test can show
        // that only the first is reachable.
        for (File file : new File[]{new File(cacheDir, "screenshot"), new File(cacheDir.getParentFile(), cacheDir.getName() + "-secret")}) {
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write("png".getBytes());
            }
        }
        // The screenshot name resolves to the file inside the cache directory.
        Uri uri = Uri.parse("content://" + CacheFileProvider.AUTHORITY + CacheFileProvider.SHARE_SCREENSHOT_NAME);
        try (InputStream input = mResolver.openInputStream(uri)) {
            assertEquals("png", new String(input.readAllBytes()));
        }

        // The encoded ../ would climb from the cache directory to its sibling; the provider
        // refuses it with IllegalArgumentException instead of opening it.
        Uri outside = Uri.parse("content://" + CacheFileProvider.AUTHORITY + "/..%2F" + cacheDir.getName() + "-secret");
        assertThrows(IllegalArgumentException.class, () -> mResolver.openInputStream(outside));
    }

    @Test
    public void userRateLimitSendsTheResetTimeOnlyOnAReset() {
        // The reset time is written only when the first argument is true; the credits and the
        // update time are written in both cases.
        assertEquals("{\"user\":{\"current_credits\":5,\"credits_updated_at\":100,\"credits_reset_at\":200}}",
            new UserRateLimit(true, 5, 100, 200).toJson());
        assertEquals("{\"user\":{\"current_credits\":5,\"credits_updated_at\":100}}",
            new UserRateLimit(false, 5, 100, 200).toJson());
    }
}
