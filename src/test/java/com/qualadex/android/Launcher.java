/*
 * Builds the intent from system properties. Action defaults to 100, the other extras are null when
 * not given, and a non-numeric action fails in parseInt before the activity starts. After a fixed
 * wait, the visible view tree is walked and the window is drawn to a file.
 */
package com.qualadex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.activity.UserAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the account screen the way Android would, under Robolectric, with the intent a caller
 * sends: mvn test -Dtest=Launcher -Daction=100 [-Dmessage=...] [-Demail=...] [-Duri=...].
 * It prints the texts the screen shows and saves a screenshot to target/screenshot-ACTION.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws IOException {
        String action = System.getProperty("action", "100");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class)
            .putExtra(UserAccountActivity.KEY_USER_ACTION, Integer.parseInt(action))
            .putExtra(UserAccountActivity.KEY_MESSAGE, System.getProperty("message"))
            .putExtra(UserAccountActivity.KEY_EMAIL, System.getProperty("email"));
        if (System.getProperty("uri") != null) {
            intent.setData(Uri.parse(System.getProperty("uri")));
        }
        UserAccountActivity activity = TestSupport.launch(intent);
        // Let the backend's answers arrive.
        long settled = System.currentTimeMillis() + 2000;
        // The wait goes by wall clock, not by any signal from the backend, so an answer slower
        // than two seconds may be missed.
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen for action " + action + ":");
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[message] " + ShadowToast.getTextOfLatestToast());
        }

        // The bitmap takes the decor view's laid-out size; native graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screenshot-" + action + ".png";
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file);
        // The result code is printed only if the activity has already finished, as it does after a
        // successful sign-in.
        if (activity.isFinishing()) {
            System.out.println("Finished with result " + org.robolectric.Shadows.shadowOf(activity).getResultCode());
        }
    }

    /**
     * Walks depth first. An invisible view is skipped with all its children, and an empty text
     * view prints nothing. A TextInputLayout prints its error, and its field's text prints through
     * its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getError() != null) {
            System.out.println("[error] " + ((TextInputLayout) view).getError());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
