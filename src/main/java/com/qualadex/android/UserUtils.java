/*
 * Builds JSON bodies for the backend's user endpoints and sends them through NetworkClient. Each
 * call fills a UserRequest, which serializes as {"user": {...}}, and picks the method, the path
 * and whether a token is sent. Sign-up and sign-in wrap the caller's callback with storeUserThen,
 * so the returned user is saved and made active before the caller's success runs. The reset and
 * password-update calls pass the callback on unchanged.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.user.BaseSerializer;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.HashMap;

/**
 * The backend's user calls.
 */
public class UserUtils {

    /**
     * Request body holding a single "user" object; null values are left out.
     */
    private static class UserRequest extends BaseSerializer {

        @Expose
        private final HashMap<String, String> user = new HashMap<>();

        private UserRequest put(String key, String value) {
            user.put(key, value);
            // Returning this lets the puts chain onto the constructor call.
            return this;
        }
    }

    public static void registerUser(@NonNull Activity activity, @NonNull UserAsset user, @NonNull NetworkClient.Callback callback) {
        Debug.v();

        UserRequest request = new UserRequest()
            .put("first_name", user.getFirstName())
            .put("email", user.getEmail())
            .put("password", user.getPassword());

        // Sent without a token. On success the body must be the user's JSON, because storeUserThen
        // parses it as a UserAsset.
        NetworkClient.send(activity, "POST", "users", null, request, storeUserThen(activity, callback));
    }

    public static void sendResetEmail(@NonNull Activity activity, @NonNull String email, @NonNull NetworkClient.Callback callback) {
        Debug.v();

        // The plain callback is used, so a reset never changes the stored user or the active user.
        NetworkClient.send(activity, "POST", "users/password", null, new UserRequest().put("email", email), callback);
    }

    /**
     * Signs in with an email and password, a Google or Facebook token, or an admin login token.
     */
    public static void startSession(@NonNull Activity activity, @NonNull UserAsset user, @NonNull NetworkClient.Callback callback) {
        Debug.v();

        // All five keys are put every time, and the ones left null on the user drop out of the
        // JSON, so only the chosen sign-in method's values are sent.
        UserRequest request = new UserRequest()
            .put("email", user.getEmail())
            .put("password", user.getPassword())
            .put("facebook_authentication_token", user.getFacebookAuthenticationToken())
            .put("google_authentication_token", user.getGoogleAuthenticationToken())
            .put("admin_login_token", user.getAdminLoginToken());

        NetworkClient.send(activity, "POST", "users/sign_in", null, request, storeUserThen(activity, callback));
    }

    public static void updatePassword(@NonNull Activity activity, @NonNull UserAsset user, @NonNull String password, @NonNull NetworkClient.Callback callback) {
        Debug.v();

        // The only call here that is made as a user: the stored user's token goes into the
        // Authorization header, and the response isn't stored.
        NetworkClient.send(activity, "PUT", "users/password", user.getAuthenticationToken(), new UserRequest().put("password", password), callback);
    }

    /**
     * The returned user is stored and made active before the callback's success runs.
     */
    private static NetworkClient.Callback storeUserThen(@NonNull Context context, @NonNull NetworkClient.Callback callback) {
        return new NetworkClient.Callback() {

            @Override
            public void failed(Response response) {
                callback.failed(response);
            }

            @Override
            public void success(Response response) {
                // Runs on the main thread, because NetworkClient posts its callbacks there. A body
                // that Gson can't parse throws here, before anything is stored.
                UserAsset user = BaseSerializer.fromJson(response.getBody(), UserAsset.class);
                AssetHelper.storeUser(context, user);
                // Set after storeUser, so the active id already has its row by the time
                // callback.success runs.
                UserHelper.setActiveUser(context, user.getId());

                callback.success(response);
            }
        };
    }
}
