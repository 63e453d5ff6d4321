/*
 * Test helpers that open UserAccountActivity under Robolectric, find its inputs and dialogs, and
 * run a backend process for the screen to talk to. A test calls startBackend once, then launch,
 * then reads or fills views through inputLayout, input and text. Work that finishes on the main
 * thread is reached through waitUntil or waitForDialog, which keep draining the main looper while
 * they poll. The backend's printed lines collect in sBackendOutput, where tests can look for the
 * sign-in links it prints.
 */
package com.qualadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.activity.UserAccountActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the account screen as a caller would, runs the stub backend, and waits for the main
 * thread's answers.
 */
public class TestSupport {

    /** What the stub backend printed, such as the mailed sign-in links. */
    public static final List<String> sBackendOutput = new CopyOnWriteArrayList<>();
    /**
     * Null until the first startBackend call, which starts it; later calls return early, so the
     * run has one backend process.
     */
    private static Process sBackend;

    /**
     * The action always goes in; one extra is added as well, and a null extraKey adds none.
     */
    public static UserAccountActivity launch(int userAction, String extraKey, String extraValue) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class)
            .putExtra(UserAccountActivity.KEY_USER_ACTION, userAction);
        if (extraKey != null) {
            intent.putExtra(extraKey, extraValue);
        }
        return launch(intent);
    }

    public static UserAccountActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling then runs the
        // work it posted, so the first screen is in place on return.
        UserAccountActivity activity = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Null if no fragment is in the container yet.
     */
    public static Fragment screen(UserAccountActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Each input holder's place on the shared screen layout. */
    public static final int FIRST_NAME = 3;
    public static final int EMAIL = 4;
    public static final int PASSWORD = 5;

    /**
     * The holder is a child index in the view group that holds the continue button, so FIRST_NAME,
     * EMAIL and PASSWORD break if that layout's order changes; an index past the end gives a null
     * child and a NullPointerException.
     */
    public static TextInputLayout inputLayout(UserAccountActivity activity, int holder) {
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.continue_button).getParent();
        return parent.getChildAt(holder).findViewById(R.id.text_input_layout);
    }

    public static TextInputEditText input(UserAccountActivity activity, int holder) {
        return (TextInputEditText) inputLayout(activity, holder).getEditText();
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    public static String text(UserAccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The condition is checked before any sleep, so one already true returns at once. Otherwise it
     * polls every 20 ms, idling the main looper each time so results posted from other threads get
     * delivered, and fails after 15 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a dialog other than the one shown before. */
    public static AlertDialog waitForDialog(AlertDialog before) {
        // Pass null to wait for the first dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String dialogText(AlertDialog dialog, int id) {
        TextView textView = dialog.findViewById(id);
        // Null when the dialog has no view with this id.
        return textView == null ? null : textView.getText().toString();
    }

    public static void click(AlertDialog dialog, int which) {
        // which is a button constant such as DialogInterface.BUTTON_POSITIVE; idling then runs
        // what the click posted.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stub backend on the port of the base URL setting, started once for the test run. */
    public static synchronized void startBackend() throws IOException {
        if (sBackend != null) {
            return;
        }
        // The port number of the api_base_url string, as text.
        String port = String.valueOf(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
        // Runs the source file with the test JVM's own java launcher. The working directory is
        // user.dir, so the relative path resolves from there. Error output is merged into the one
        // stream read below.
        sBackend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendServer.java", port)
            .directory(new File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .start();
        // Kills the backend when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(sBackend::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(sBackend.getInputStream()));
        // Copies each output line into sBackendOutput until the stream ends. The thread is a
        // daemon so it never keeps the JVM alive.
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    sBackendOutput.add(line);
                }
            } catch (IOException ignored) {
                // the backend stopped
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Returns only once the backend has printed its "listening" line, so the first request
        // cannot arrive before it is ready.
        waitUntil(() -> sBackendOutput.stream().anyMatch(line -> line.contains("listening")));
    }
}
