/*
 * Exercises the account screens without a backend: which fragment each action opens, back
 * navigation, form validation, the terms links, switching between sign-in and sign-up, and product
 * vars replacing screen texts. Each test launches the activity with an action code and inspects
 * views, menus, dialogs and toasts. Where a click changes the screen, the main looper is idled so
 * the fragment transaction has run before the screen is read.
 */
package com.qualadex.android;

import static com.qualadex.android.TestSupport.EMAIL;
import static com.qualadex.android.TestSupport.FIRST_NAME;
import static com.qualadex.android.TestSupport.PASSWORD;
import static com.qualadex.android.TestSupport.click;
import static com.qualadex.android.TestSupport.input;
import static com.qualadex.android.TestSupport.inputLayout;
import static com.qualadex.android.TestSupport.dialogText;
import static com.qualadex.android.TestSupport.launch;
import static com.qualadex.android.TestSupport.screen;
import static com.qualadex.android.TestSupport.text;
import static com.qualadex.android.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.fragment.ResetPasswordFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.fragment.UpdatePasswordFragment;
import com.qualadex.android.model.App;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.user.BaseSerializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void eachActionOpensItsScreen() {
        // Action 100 opens sign-in, and a KEY_MESSAGE extra is shown as a toast.
        UserAccountActivity activity = launch(100, UserAccountActivity.KEY_MESSAGE, "Welcome back");
        assertTrue(screen(activity) instanceof SignInFragment);
        assertEquals("Sign in", text(activity, R.id.title));
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        Menu menu = new RoboMenu(activity);
        // Sign-in adds no menu items.
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());

        assertTrue(screen(launch(101, null, null)) instanceof SignUpFragment);
        assertTrue(screen(launch(103, null, null)) instanceof ResetPasswordFragment);
        // Actions 105 and 107 also open sign-in.
        assertTrue(screen(launch(105, null, null)) instanceof SignInFragment);
        assertTrue(screen(launch(107, null, null)) instanceof SignInFragment);

        // Update password inflates the menu but hides the account and search items.
        activity = launch(106, null, null);
        assertTrue(screen(activity) instanceof UpdatePasswordFragment);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.user_account).isVisible());
        assertFalse(menu.findItem(R.id.action_search).isVisible());
    }

    @Test
    public void backPopsScreensAndClosesOnlyWithASignedInUser() {
        UserAccountActivity activity = launch(100, null, null);
        activity.findViewById(R.id.change_flow_action).performClick();
        // The screen change runs as a posted transaction, so the looper is idled before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof SignUpFragment);

        // Back from sign-up returns to sign-in, the first screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen(activity) instanceof SignInFragment);

        // At the first screen with no user, back asks for an account; Exit closes.
        activity.findViewById(R.id.up_arrow).performClick();
        AlertDialog dialog = waitForDialog(null);
        assertEquals("Account required", dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        assertFalse(activity.isFinishing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Exit finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // With user 7 stored, holding a token, and set as the active user, back on the first
        // screen closes at once with no dialog.
        UserAsset user = BaseSerializer.fromJson("{\"id\":7,\"authentication_token\":\"token\"}", UserAsset.class);
        AssetHelper.storeUser(RuntimeEnvironment.getApplication(), user);
        UserHelper.setActiveUser(RuntimeEnvironment.getApplication(), 7);
        activity = launch(100, null, null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formRulesShowErrorsAndSetButtonStates() {
        UserAccountActivity activity = launch(101, null, null);
        TextInputEditText firstName = input(activity, FIRST_NAME);
        TextInputEditText email = input(activity, EMAIL);
        TextInputEditText password = input(activity, PASSWORD);
        View google = activity.findViewById(R.id.google_button);

        // Errors appear when focus leaves a field, from the field's state.
        email.requestFocus();
        // Leaving the empty email field shows Required.
        password.requestFocus();
        assertEquals("Required", inputLayout(activity, EMAIL).getError());
        email.setText("not an email");
        firstName.setText("R2-D2");
        password.setText("1234567");
        // Moving focus checks each field that is left. "1234567" is 7 characters, one short of 8,
        // and "R2-D2" has a digit and a hyphen. Email, focused again, shows no error until focus
        // leaves it.
        firstName.requestFocus();
        email.requestFocus();
        assertEquals("Must be at least 8 characters", inputLayout(activity, PASSWORD).getError());
        assertEquals("Invalid characters found", inputLayout(activity, FIRST_NAME).getError());
        assertNull(inputLayout(activity, EMAIL).getError());
        password.requestFocus();
        assertEquals("Enter a valid email address", inputLayout(activity, EMAIL).getError());

        // The password's error goes as soon as it is long enough.
        password.setText("12345678");
        assertNull(inputLayout(activity, PASSWORD).getError());

        // Continue with an invalid form disables the third-party buttons and shows the errors;
        // the next edit enables them again.
        activity.findViewById(R.id.continue_button).performClick();
        assertFalse(google.isEnabled());
        assertEquals("Invalid characters found", inputLayout(activity, FIRST_NAME).getError());
        email.setText("ann@example.com");
        assertTrue(google.isEnabled());

        // The IME action submits.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(google.isEnabled());

        // The end icon shows the password.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        inputLayout(activity, PASSWORD).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertNull(password.getTransformationMethod());

        // A caller's email fills the email field.
        activity = launch(103, UserAccountActivity.KEY_EMAIL, "ann@example.com");
        assertEquals("ann@example.com", input(activity, EMAIL).getText().toString());
    }

    @Test
    public void termsLinksOpenInACustomTab() {
        UserAccountActivity activity = launch(100, null, null);
        TextView terms = activity.findViewById(R.id.terms_of_use);
        // The terms text holds clickable spans in order, the licence first and the privacy link
        // second; each click starts an activity whose data is that page.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);

        links[0].onClick(terms);
        assertEquals("https://company.example/eula", shadowOf(activity).getNextStartedActivity().getDataString());
        links[1].onClick(terms);
        assertEquals("https://company.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void changeFlowActionNavigatesWithTransitionsAndAnEvent() {
        UserAccountActivity activity = launch(100, null, null);
        Fragment signIn = screen(activity);
        activity.findViewById(R.id.change_flow_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment signUp = screen(activity);
        assertTrue(signUp instanceof SignUpFragment);
        // Both fragments got transitions, and two back-stack entries mean the first screen is on
        // the back stack too.
        assertNotNull(signIn.getExitTransition());
        assertNotNull(signUp.getEnterTransition());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The tap is logged as an event under the app's log tag.
        assertTrue(ShadowLog.getLogsForTag("Qualadex").stream().anyMatch(log -> log.msg.contains("event: Tapped Sign Up")));

        // The same control on sign-up returns to sign-in.
        activity.findViewById(R.id.change_flow_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof SignInFragment);
    }

    @Test
    public void productVarsReplaceScreenTexts() {
        ContentValues values = new ContentValues();
        values.put(AssetHelper.COLUMN_ID, 965029913);
        // The title var holds HTML, which is rendered, so its tags do not appear in the shown
        // text.
        values.put(AssetHelper.COLUMN_JSON, "{\"product_vars\":{\"sign_in_screen_title\":\"Hello <b>again</b>\","
            + "\"sign_in_screen_subtitle\":\"Pick up where you left off\",\"sign_in_screen_continue_button\":\"Go\"}}");
        RuntimeEnvironment.getApplication().getContentResolver().insert(AssetHelper.ASSETS_URI, values);

        UserAccountActivity activity = launch(100, null, null);
        assertEquals("Hello again", text(activity, R.id.title));
        assertEquals("Pick up where you left off", text(activity, R.id.subtitle));
        assertEquals("Go", text(activity, R.id.continue_button));
        // None of the stored vars apply to sign-up, so it keeps its default title.
        assertEquals("Create your account", text(launch(101, null, null), R.id.title));
    }
}
