/*
 * Sends one JSON request per call on a new background thread with HttpURLConnection, then hands
 * the result to a Callback on the main thread. send builds the URL from api_base_url plus the path
 * and starts the thread. request writes the body, reads the status and either the response or the
 * error stream through read, and pulls a message field out of the JSON. A status from 200 to 299
 * calls success; anything else calls failed, including 0 for a request that threw.
 */
package com.qualadex.android.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.user.BaseSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends JSON request bodies to the backend off the main thread and reports back on it.
 */
public class NetworkClient {

    public interface Callback {

        void failed(Response response);

        void success(Response response);
    }

    /**
     * The path is relative to the base URL setting. With an authentication token the request is
     * made as that user.
     */
    public static void send(@NonNull Context context, @NonNull String method, @NonNull String path,
                            @Nullable String authenticationToken, @NonNull BaseSerializer body, @NonNull Callback callback) {
        final String url = context.getString(R.string.api_base_url) + path;
        // Created on the caller's thread but bound to the main looper, so callbacks run on the
        // main thread whichever thread calls send.
        final Handler handler = new Handler(Looper.getMainLooper());

        Debug.v("%s %s", method, url);

        new Thread(() -> {
            // body.toJson runs here, on the background thread, along with the network work.
            final Response response = request(method, url, authenticationToken, body.toJson());
            handler.post(() -> {
                // For example, 201 gives success, while 302, 404 and 0 give failed.
                if (response.getStatus() >= 200 && response.getStatus() < 300) {
                    callback.success(response);
                } else {
                    callback.failed(response);
                }
            });
        }).start();
    }

    private static Response request(String method, String url, String authenticationToken, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            if (authenticationToken != null) {
                // Without a token no Authorization header is sent, so the request isn't made as
                // any user.
                connection.setRequestProperty("Authorization", "Bearer " + authenticationToken);
            }
            // setDoOutput(true) is needed before getOutputStream, and the body is written for
            // every method, PUT and POST alike.
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Below 400 the body comes from getInputStream; from 400 up getInputStream throws, so
            // the error stream is read instead.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = read(input);
            connection.disconnect();

            // Errors come as {"message": "..."}.
            String message = null;
            // The body must be a JSON object; anything else throws here and ends in the catch
            // below as status 0.
            JsonObject object = JsonParser.parseString(body).getAsJsonObject();
            if (object.has("message")) {
                message = object.get("message").getAsString();
            }
            return new Response(status, body, message);
        } catch (IOException | RuntimeException e) {
            // Status 0 with a null body marks a request that got no usable response, and the
            // message is the exception's own.
            Debug.e(e);
            return new Response(0, null, e.getMessage());
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies up to 4096 bytes at a time until read returns -1 at the end of the stream.
        for (int count; (count = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, count);
        }
        input.close();
        // The bytes are decoded only once they are all collected, so a UTF-8 character split
        // across two buffers stays whole.
        return output.toString("UTF-8");
    }
}
