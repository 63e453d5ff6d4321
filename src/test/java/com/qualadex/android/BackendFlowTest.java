/*
 * Drives the account activity end to end against the stub backend, which is started before each
 * test. It covers email sign-up, sign-in, password reset and update, and the Google, One Tap and
 * Facebook sign-ins. Most tests first sign up through the activity, then wait for a later launch
 * to finish and check its result code. Failures are checked through the dialogs, toasts and the
 * current fragment. After each test, App.destroy drops the cached app asset so product vars stored
 * by one test do not reach the next.
 */
package com.qualadex.android;

import static com.qualadex.android.TestSupport.EMAIL;
import static com.qualadex.android.TestSupport.FIRST_NAME;
import static com.qualadex.android.TestSupport.PASSWORD;
import static com.qualadex.android.TestSupport.click;
import static com.qualadex.android.TestSupport.dialogText;
import static com.qualadex.android.TestSupport.input;
import static com.qualadex.android.TestSupport.launch;
import static com.qualadex.android.TestSupport.screen;
import static com.qualadex.android.TestSupport.waitForDialog;
import static com.qualadex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.R.id;
import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.fragment.ResetPasswordFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.model.App;
import com.qualadex.android.model.UserAsset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * The account jobs against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendFlowTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A fresh address for each test instance, so sign-ups in different tests do not reuse one.
     */
    private final String mEmail = UUID.randomUUID() + "@mail.example.com";

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    /**
     * The activity finishes only after the backend has answered, so this waits for isFinishing
     * before reading the result code the activity set.
     */
    private static void finished(UserAccountActivity activity, int resultCode) {
        waitUntil(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    /**
     * Creates the account for mEmail through signUp rather than the form, leaving that user stored
     * for the rest of the test.
     */
    private void signedUp(String password) {
        UserAccountActivity activity = launch(101, null, null);
        activity.signUp("Ann", mEmail, password);
        finished(activity, UserAccountActivity.RESULT_USER_SIGNED_UP);
    }

    @Test
    public void signUpStoresTheUserAndATakenEmailOffersSignIn() {
        // Action 101 opens sign-up. Here the form is filled and submitted through its views, while
        // other tests call signUp directly.
        UserAccountActivity activity = launch(101, null, null);
        input(activity, FIRST_NAME).setText("Ann");
        input(activity, EMAIL).setText(mEmail);
        input(activity, PASSWORD).setText("password1");
        activity.findViewById(R.id.continue_button).performClick();
        finished(activity, UserAccountActivity.RESULT_USER_SIGNED_UP);

        // The signed-up user is the active one, and their stored asset keeps the email and first
        // name.
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        assertEquals(mEmail, user.getEmail());
        assertEquals("Ann", user.getFirstName());
        // The password is not kept in the stored user asset.
        assertNull(user.getPassword());

        // A second sign-up with the same email is refused. The dialog's OK moves to sign-in with
        // the email carried over.
        activity = launch(101, null, null);
        activity.signUp("Ann", mEmail, "password1");
        AlertDialog dialog = waitForDialog(null);
        assertEquals(mContext.getString(R.string.ua_account_already_exists), dialogText(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof SignInFragment);
        assertEquals(mEmail, input(activity, EMAIL).getText().toString());
    }

    @Test
    public void signInWithTheRightPasswordLogsIn() {
        signedUp("password1");
        // Action 100 opens sign-in.
        UserAccountActivity activity = launch(100, null, null);
        // The email is taken in lower case, whatever the device's language.
        Locale.setDefault(new Locale("tr", "TR"));
        // The upper-cased address contains "MAIL". Lower-cased under the Turkish locale that would
        // be "maıl", with a dotless ı, and would miss the stored address; the login below shows
        // that does not happen.
        input(activity, EMAIL).setText(mEmail.toUpperCase(Locale.ROOT));
        input(activity, PASSWORD).setText("password1");
        activity.findViewById(R.id.continue_button).performClick();
        finished(activity, UserAccountActivity.RESULT_USER_LOGGED_IN);
    }

    @Test
    public void failedSignInsShowTheBackendMessageThenOfferAReset() {
        signedUp("password1");
        UserAccountActivity activity = launch(100, null, null);
        AlertDialog dialog = null;
        // The first two wrong passwords each show the backend's own title and message. Passing the
        // last dialog lets the helper tell a new dialog from the one just dismissed.
        for (int attempt = 1; attempt <= 2; attempt++) {
            activity.signIn(mEmail, "wrong-password", null, null, null, false);
            dialog = waitForDialog(dialog);
            assertEquals("Unable to sign in", dialogText(dialog, id.alertTitle));
            assertEquals("Invalid email or password", dialogText(dialog, android.R.id.message));
            click(dialog, DialogInterface.BUTTON_POSITIVE);
        }

        // The third failure in a row changes the title, and its OK opens the reset screen with the
        // email filled in.
        activity.signIn(mEmail, "wrong-password", null, null, null, false);
        dialog = waitForDialog(dialog);
        assertEquals("Incorrect password", dialogText(dialog, id.alertTitle));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(activity) instanceof ResetPasswordFragment);
        assertEquals(mEmail, input(activity, EMAIL).getText().toString());
    }

    @Test
    public void unknownEmailShowsTheProductVarTexts() {
        UserAccountActivity activity = launch(100, null, null);
        // With no app asset stored yet, the first attempt shows the default message.
        activity.signIn(mEmail, "password1", null, null, null, false);
        AlertDialog dialog = waitForDialog(null);
        assertEquals("No account exists for this email", dialogText(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        ContentValues values = new ContentValues();
        // This is the row the app asset is loaded from; its two product vars become the dialog's
        // title and message.
        values.put(AssetHelper.COLUMN_ID, 965029913);
        values.put(AssetHelper.COLUMN_JSON, "{\"product_vars\":{\"sign_in_screen_login_error_popup_user_doesnt_exists_line_1\":\"No account yet\","
            + "\"sign_in_screen_login_error_popup_user_doesnt_exists_line_2\":\"Create one to go on\"}}");
        mContext.getContentResolver().insert(AssetHelper.ASSETS_URI, values);
        // The app asset stays cached after its first load, so it is dropped here so that the next
        // sign-in reads the new product vars.
        App.destroy();

        activity.signIn(mEmail, "password1", null, null, null, false);
        dialog = waitForDialog(dialog);
        assertEquals("No account yet", dialogText(dialog, id.alertTitle));
        assertEquals("Create one to go on", dialogText(dialog, android.R.id.message));
        assertEquals("Got it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void resetMailsALinkWhoseOneTimePasswordSignsIn() {
        signedUp("password1");
        // Action 103 is the reset screen; the KEY_EMAIL extra fills the email, so Continue can be
        // pressed at once.
        UserAccountActivity activity = launch(103, UserAccountActivity.KEY_EMAIL, mEmail);
        activity.findViewById(R.id.continue_button).performClick();
        AlertDialog dialog = waitForDialog(null);
        assertEquals("Link sent", dialogText(dialog, id.alertTitle));
        // OK goes back, and back from the first screen closes for a stored user.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // The stub backend's output lines are collected in sBackendOutput. The line for this
        // address holds the link, which is cut from its scheme to the end of the line. get throws,
        // failing the test, if no such line was printed.
        String mail = TestSupport.sBackendOutput.stream().filter(line -> line.contains(mEmail)).findFirst().get();
        // Action 107 with that link as the intent data signs in with the one-time password the
        // link carries.
        Intent intent = new Intent(mContext, UserAccountActivity.class)
            .putExtra(UserAccountActivity.KEY_USER_ACTION, 107)
            .setData(Uri.parse(mail.substring(mail.indexOf("qualadex://"))));
        finished(launch(intent), UserAccountActivity.RESULT_USER_LOGGED_IN);
    }

    @Test
    public void updatePasswordShowsTheMessageAndGoesBack() {
        signedUp("password1");
        // Action 106 is the update-password screen for the user just signed up.
        UserAccountActivity activity = launch(106, null, null);
        input(activity, PASSWORD).setText("password2");
        activity.findViewById(R.id.continue_button).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("Your password has been updated.", ShadowToast.getTextOfLatestToast());

        // Logging in with password2 shows that the change reached the backend.
        activity = launch(100, null, null);
        activity.signIn(mEmail, "password2", null, null, null, false);
        finished(activity, UserAccountActivity.RESULT_USER_LOGGED_IN);
    }

    /**
     * Presses the Google button, checks that it stays disabled while the sign-in is out, then
     * returns data as the result of the activity it started. The result is always RESULT_OK, so
     * the outcome rides on the status inside data.
     */
    private static UserAccountActivity googleResult(Intent data) {
        UserAccountActivity activity = launch(100, null, null);
        View google = activity.findViewById(R.id.google_button);
        google.performClick();
        assertFalse(google.isEnabled());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        return activity;
    }

    /**
     * Builds the extras the Google result is read from: a Status with the given code, and the
     * account, which may be null.
     */
    private static Intent googleData(int statusCode, GoogleSignInAccount account) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode)).putExtra("googleSignInAccount", account);
    }

    @Test
    public void googleSignInSignsUpThenLogsIn() {
        // The same account is used twice. The first result creates the user, the second finds it
        // and logs in, and each has its own result code.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", mEmail, mEmail, null, null, null, null, 0L, "1", Collections.emptySet());
        finished(googleResult(googleData(0, account)), UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE);
        finished(googleResult(googleData(0, account)), UserAccountActivity.RESULT_USER_LOGGED_IN_GOOGLE);
    }

    @Test
    public void googleSignInErrorsShowTheirMessages() {
        // Status code 7 shows the connection toast and enables the button again.
        UserAccountActivity activity = googleResult(googleData(7, null));
        assertEquals(mContext.getString(R.string.check_your_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.google_button).isEnabled());

        // Code 12501 adds no toast, so the count stays at the single toast from before.
        googleResult(googleData(12501, null));
        assertEquals(1, ShadowToast.shownToastCount());
        googleResult(googleData(10, null));
        assertEquals(mContext.getString(R.string.google_auth_error), ShadowToast.getTextOfLatestToast());
        // A success status whose account is the default one still fails, with the developer-error
        // text.
        googleResult(googleData(0, GoogleSignInAccount.createDefault()));
        assertEquals(mContext.getString(R.string.google_auth_developer_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneTapSavedPasswordSignsIn() throws Exception {
        signedUp("password1");
        UserAccountActivity activity = launch(100, null, null);
        // The registry's saved state lists its launchers' keys and request codes in matching
        // order, which is how the One Tap launcher's request code is found.
        Bundle registered = new Bundle();
        activity.getActivityResultRegistry().onSaveInstanceState(registered);
        ArrayList<String> keys = registered.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS");
        // One Tap's launcher is the activity's second.
        int requestCode = registered.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS").get(keys.indexOf("activity_rq#1"));

        // SignInCredential's constructor is not public, so one holding the email and password is
        // built by reflection. It is then serialized into the extras that the result is read from.
        Constructor<SignInCredential> constructor = SignInCredential.class.getDeclaredConstructor(String.class, String.class,
            String.class, String.class, Uri.class, String.class, String.class, String.class,
            com.google.android.gms.fido.fido2.api.common.PublicKeyCredential.class);
        constructor.setAccessible(true);
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");
        SafeParcelableSerializer.serializeToIntentExtra(constructor.newInstance(mEmail, null, null, null, null, "password1", null, null, null), data, "sign_in_credential");
        // Dispatching straight to the registry delivers the result to the One Tap callback without
        // starting any activity.
        activity.getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK, data);
        finished(activity, UserAccountActivity.RESULT_USER_LOGGED_IN);
    }

    @Test
    public void facebookLoginSignsInWithItsToken() {
        UserAccountActivity activity = launch(100, null, null);
        // Before the Facebook SDK is initialized, the button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.facebook_button).getVisibility());

        FacebookSdk.sdkInitialize(mContext);
        // Once the SDK is initialized, a newly launched activity shows the button.
        activity = launch(100, null, null);
        View facebook = activity.findViewById(R.id.facebook_button);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        assertFalse(facebook.isEnabled());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result enables the button again without signing in.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(facebook.isEnabled());

        facebook.performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The request the login screen was started with is read back so that the token result
        // answers that same request.
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken(mEmail, FacebookSdk.getApplicationId(), "1", Collections.singleton("email"),
            Collections.emptySet(), Collections.emptySet(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        // A first Facebook login for this address signs the user up, with the Facebook sign-up
        // result code.
        finished(activity, UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK);
    }
}
