/*
 * Holds one backend answer as three immutable values, set once by the constructor and only read
 * afterwards.
 */
package com.qualadex.android.network;

import androidx.annotation.NonNull;

/**
 * A backend answer: the HTTP status (0 when no answer came), its body, and on a failure the
 * backend's error text.
 */
public class Response {

    private final int mStatus;
    private final String mBody;
    private final String mMessage;

    public Response(int status, String body, String message) {
        mStatus = status;
        mBody = body;
        mMessage = message;
    }

    public String getBody() {
        return mBody;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Shows only the status and the body, so a logged failure leaves out the error text kept in
     * mMessage.
     */
    @NonNull
    @Override
    public String toString() {
        return mStatus + " " + mBody;
    }
}
