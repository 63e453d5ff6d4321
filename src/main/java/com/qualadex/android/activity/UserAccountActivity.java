/*
 * Runs the account screens: sign-in, sign-up, password reset and password change, by email and
 * password, Facebook, Google Sign-In, Google One Tap, or a one-time password from the launch URI.
 * onCreate reads the requested action from the navigation item's extra bundle and sets up only the
 * providers that action needs. Every provider result ends in signIn, which starts a session
 * through UserUtils. On success it sets mResultCode and calls completeOnUserSuccess, which may
 * offer to save the password before closeUserAccountActivity finishes with that code. mResultCode
 * and mFailedLoginAttempts are shared across these callbacks for the activity's lifetime.
 */
package com.qualadex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SavePasswordResult;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.fragment.BaseUserAccountFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UserAccountActivity extends ViewActivity {

    /**
     * Keys into the navigation item's extra bundle; KEY_EMAIL is written when this activity
     * redirects to another account fragment with the email prefilled.
     */
    public static final String KEY_EMAIL = "key_email";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_USER_ACTION = "key_user_action";
    /**
     * Result codes passed to setResult; the Facebook and Google pairs are picked in signIn by
     * whether the server reports a first sign-in.
     */
    public static final int RESULT_USER_LOGGED_IN = 201;
    public static final int RESULT_USER_SIGNED_UP = 202;
    public static final int RESULT_USER_LOGGED_OUT = 203;
    public static final int RESULT_USER_LOGGED_IN_FACEBOOK = 204;
    public static final int RESULT_USER_SIGNED_UP_FACEBOOK = 205;
    public static final int RESULT_USER_LOGGED_IN_GOOGLE = 206;
    public static final int RESULT_USER_SIGNED_UP_GOOGLE = 207;
    /**
     * The anonymous subclass holds the read permissions passed to the Facebook login manager in
     * startFacebookLogin.
     */
    private final ArrayList<String> mFacebookPermissions = new ArrayList<String>() {{
        add("email");
    }};
    /**
     * Created only when setupFacebookLogin finds Facebook configured, so it stays null otherwise
     * and onActivityResult has to check it.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Set once in setupFacebookLogin and exposed through isFacebookLoginEnabled; it stays false
     * for actions that skip provider setup.
     */
    private boolean mFacebookLoginEnabled;
    private LoginManager mFacebookLoginManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Starts as RESULT_CANCELED, so leaving without a successful sign-in or sign-up reports a
     * cancel; success callbacks overwrite it before closing.
     */
    private int mResultCode = RESULT_CANCELED;
    /**
     * Assigned only in setupOneTapSignIn; processOneTapActivityResult reads the credential through
     * it.
     */
    private SignInClient mOneTapClient;
    /**
     * Launchers are registered in field initializers because registerForActivityResult must be
     * called before the activity is started; this one receives the Smart Lock save-password
     * result.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mSaveCredentialsLauncher = registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(),
        result -> processSaveCredentialsActivityResult(result)
    );
    /**
     * Read from the extra bundle in onCreate; it chooses which providers are set up and whether
     * inflateMenu adds any items.
     */
    private int mUserAction;
    /**
     * Counts failed signIn attempts and is never decremented; from the third failure on, the
     * failure dialog offers a password reset instead of the server message.
     */
    private int mFailedLoginAttempts;
    /**
     * Shared by both One Tap requests in setupOneTapSignIn, the authorized-accounts attempt and
     * the sign-up fallback.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mOneTapLauncher = registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(),
        result -> processOneTapActivityResult(result)
    );
    /**
     * Launched by startGoogleLogin; buttons stay disabled until processGoogleSignInActivityResult
     * runs.
     */
    private final ActivityResultLauncher<Intent> mGoogleSignInLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> processGoogleSignInActivityResult(result)
    );

    @Override
    public int getContentView() {
        return R.layout.activity_onboarding;
    }

    /**
     * Inflates the parent menu only for action 106 and then hides the account and search items;
     * for every other action nothing is inflated, so no menu items appear.
     */
    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        if (mUserAction == 106) {
            super.inflateMenu(menu, inflater);
            MenuItem menuItem = menu.findItem(R.id.user_account);
            if (menuItem != null) {
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            }
            menuItem = menu.findItem(R.id.action_search);
            if (menuItem != null) {
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            }
        }
    }

    /**
     * Checks stored state instead of trusting mResultCode: it reloads the active user and finishes
     * only when that user has an authentication token. Otherwise it shows signUpRequiredDialog,
     * which keeps the activity open unless the user chooses to exit.
     */
    private void closeUserAccountActivity() {

        Debug.v();

        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

        if (user == null || user.getAuthenticationToken() == null) {
            signUpRequiredDialog();
        } else {
            setResult(mResultCode);
            finish();
        }
    }

    /**
     * Offers to save the password only when the user object carries one. Facebook and Google
     * sign-ins copy a null password, so they go straight to closing. Each branch reaches
     * closeUserAccountActivity exactly once: directly on an empty password or a failed save
     * request, or later through processSaveCredentialsActivityResult after the save UI returns.
     */
    private void completeOnUserSuccess(@NonNull UserAsset user) {

        Debug.v(user);

        // give Google's Smart Lock a chance to save the user's credentials
        if (!TextUtils.isEmpty(user.getPassword())) {

            // Smart Lock stores the email as the credential id, which One Tap later returns
            // through getId in processOneTapActivityResult.
            SignInPassword signInPassword = new SignInPassword(user.getEmail(), user.getPassword());

            SavePasswordRequest savePasswordRequest = SavePasswordRequest
                .builder()
                .setSignInPassword(signInPassword)
                .build();

            Identity.getCredentialSavingClient(this)
                .savePassword(savePasswordRequest)
                .addOnCompleteListener(this, task -> {

                    // The listener is bound to this activity, so it is dropped if the activity
                    // stops before the task completes.
                    if (task.isSuccessful()) {

                        Debug.v("Launch save credentials request.");

                        // A successful task only means a save prompt is available; the
                        // PendingIntent must still be launched for the user to confirm.
                        SavePasswordResult savePasswordResult = task.getResult();
                        IntentSenderRequest intentSenderRequest = new IntentSenderRequest
                            .Builder(savePasswordResult.getPendingIntent().getIntentSender())
                            .build();
                        mSaveCredentialsLauncher.launch(intentSenderRequest);
                    } else {
                        // A failed request still closes the activity, so a missing Smart Lock
                        // never blocks completion.
                        Debug.v("Unable to save credentials %s.", task.getException());
                        closeUserAccountActivity();
                    }
                });
        } else {
            closeUserAccountActivity();
        }
    }

    private void enableAllButtons() {
        enableAllButtons(true);
    }

    /**
     * Forwards to the fragment currently in the container, and only when it is a
     * BaseUserAccountFragment; for any other fragment, or none, the call does nothing. Buttons are
     * disabled before an external flow starts and re-enabled when it ends without success.
     */
    private void enableAllButtons(boolean enabled) {

        Debug.v();

        Fragment fragment = mFragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof BaseUserAccountFragment) {
            ((BaseUserAccountFragment) fragment).enableAllButtons(enabled);
        }
    }

    public boolean isFacebookLoginEnabled() {
        return mFacebookLoginEnabled;
    }

    /**
     * The Facebook SDK still reports its login result through the legacy onActivityResult, so
     * results are forwarded to the callback manager, which then invokes the callbacks registered
     * in setupFacebookLogin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Debug.v("requestCode: %d, resultCode: %d", requestCode, resultCode);

        if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Debug.v();

        // getInt returns 0 when the key is absent, which matches no case below, so no provider is
        // set up and no screen is tagged.
        mUserAction = mNavigationItemAsset.getExtraBundle().getInt(KEY_USER_ACTION);
        String message = mNavigationItemAsset.getExtraBundle().getString(KEY_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
        }

        // Actions 100, 101 and 105 set up all three providers, and One Tap starts prompting
        // immediately from setupOneTapSignIn; action 103 only tags the screen.
        switch (mUserAction) {
            case 100:
            case 101:
            case 105:

                // The same web client id goes to One Tap and Google Sign-In, so both return ID
                // tokens issued for the same server client.
                String webClientID = getString(R.string.default_web_client_id);
                setupOneTapSignIn(webClientID);
                setupGoogleLogin(webClientID);
                setupFacebookLogin();

                Analytics.tagScreen(getString(R.string.screen_tag_user_login));
                break;

            case 103:
                Analytics.tagScreen(getString(R.string.screen_tag_user_login));
                break;

            // A launch URI such as one ending in ?otp=abc calls signIn with only the admin login
            // token "abc"; with no URI data nothing happens and the screen stays as shown.
            case 107:

                // sign in with the one-time password passed in the launch URI
                Intent intent = getIntent();
                Uri uri = intent.getData();
                if (uri != null) {
                    signIn(
                        null,
                        null,
                        null,
                        null,
                        uri.getQueryParameter("otp"),
                        false);
                }
                break;
        }

        // Back pops one fragment while more than one is stacked; with one or none left it goes
        // through closeUserAccountActivity. Example: with two entries the first press pops to one,
        // and the second press tries to close.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                int count = mFragmentManager.getBackStackEntryCount();
                Debug.v("count: %d", count);

                if (count > 1) {
                    mFragmentManager.popBackStackImmediate();
                } else {
                    closeUserAccountActivity();
                }
            }
        });
    }

    /**
     * Re-enables the buttons on every path, including the early return, because startGoogleLogin
     * disabled them. Only RESULT_OK is examined further; other result codes just re-enable.
     */
    private void processGoogleSignInActivityResult(ActivityResult result) {

        Debug.v(result);

        if (mContext == null || result == null) {
            enableAllButtons();
            return;
        }

        Debug.v("Google Sign In Activity Response: %s", result.getResultCode());

        switch (result.getResultCode()) {
            case RESULT_OK:
                try {
                    // getResult(ApiException.class) throws an ApiException carrying the Google
                    // status code when sign-in failed, which the catch below maps to a message.
                    GoogleSignInAccount acct = GoogleSignIn
                            .getSignedInAccountFromIntent(result.getData())
                            .getResult(ApiException.class);
                    Debug.v("Google account received");

                    // Without an ID token there is nothing to send to the server, so the
                    // developer-error message is shown instead of signing in.
                    if (acct.getIdToken() != null) {
                        Debug.v("Google auth token valid");
                        signIn(null, null, null, acct.getIdToken(), null, false);
                    } else {
                        showMessage(R.string.google_auth_developer_error);
                    }
                } catch (ApiException e) {

                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.NETWORK_ERROR:
                            Debug.v("Network error during authentication with Google");
                            showMessage(R.string.check_your_internet_connection);
                            break;
                        // A user cancel shows no message; the buttons are still re-enabled after
                        // the switch.
                        case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                            Debug.v("Google authentication cancelled");
                            break;
                        default:
                            Debug.v("Google authentication error");
                            showMessage(R.string.google_auth_error);
                            break;
                    }
                }
                break;
            case RESULT_CANCELED:
                Debug.v("Google authentication cancelled or failed");
                break;
        }
        enableAllButtons();
    }

    /**
     * Handles the prompt that setupOneTapSignIn opens automatically; unlike the Google Sign-In
     * handler, it never touches the buttons.
     */
    private void processOneTapActivityResult(ActivityResult result) {

        Debug.v(result);

        if (mContext == null || result == null) {
            return;
        }

        Debug.v("One Tap Activity Response: %s", result.getResultCode());

        switch (result.getResultCode()) {
            case RESULT_OK:
                try {
                    // The credential holds either a saved password (id and password) or a Google
                    // ID token, depending on which One Tap request succeeded.
                    SignInCredential credential = mOneTapClient.getSignInCredentialFromIntent(result.getData());
                    Debug.v("Google One Tap Account Received");

                    String idToken = credential.getGoogleIdToken();

                    String email = credential.getId();
                    String password = credential.getPassword();

                    // The email is sent only alongside a password; for an ID-token credential the
                    // password is null, so only the Google token reaches signIn. usedOneTap is
                    // true, so signIn does not copy the password onto the loaded user, and
                    // completeOnUserSuccess saves only a password that user already holds.
                    signIn(
                        password != null ? email : null,
                        password,
                        null,
                        idToken,
                        null,
                        true);
                } catch (ApiException e) {

                    // CANCELED here comes from the One Tap API, which differs from the Google
                    // Sign-In cancel code used in the other handler.
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.NETWORK_ERROR:
                            Debug.v("Network error during authentication with Google");
                            showMessage(R.string.check_your_internet_connection);
                            break;
                        case CommonStatusCodes.CANCELED:
                            Debug.v("One Tap Log In Cancelled");
                            break;
                        default:
                            Debug.v("Google authentication error");
                            showMessage(R.string.google_auth_error);
                            break;
                    }
                }
                break;
            case RESULT_CANCELED:
                Debug.v("Google authentication cancelled or failed");
                break;
        }
    }

    /**
     * Runs after the save-password UI and closes the activity whether the user saved or declined;
     * a null result is only logged differently.
     */
    private void processSaveCredentialsActivityResult(ActivityResult result) {

        Debug.v(result);

        if (result != null) {
            Debug.v("Save Credential Activity Response: %s", result.getResultCode());
            Debug.v(result.getResultCode() == RESULT_OK ? "Credentials saved." : "Canceled by user");
        }

        // close account
        closeUserAccountActivity();

    }

    /**
     * Builds the confirmation dialog before sending, and shows the same "link sent" dialog on
     * success and on failure, so the screen never reveals whether the email exists. Its OK button
     * dispatches back, which pops a fragment or closes through the callback registered in
     * onCreate.
     */
    public void resetPassword(@NonNull String email) {

        Debug.v("email: %s", email);

        final CustomDialogFragment customDialogFragment = new CustomDialogFragment
                .Builder(mContext)
                .setTitle(R.string.ua_message_link_sent)
                .setSubTitle(R.string.ua_message_email_has_been_sent)
                .setPositiveButton(R.string.okay,
                    (dialog, which) -> getOnBackPressedDispatcher().onBackPressed())
                .create();

        UserUtils.sendResetEmail(this, email, new NetworkClient.Callback() {
            @Override
            public void failed(Response response) {
                if (mContext != null) {
                    customDialogFragment.show();
                }
            }

            @Override
            public void success(Response response) {

                Debug.v();

                if (mContext != null) {
                    customDialogFragment.show();
                }
            }
        });
    }

    /**
     * Facebook counts as enabled only when the SDK is initialized and has a non-empty application
     * id. Otherwise both Facebook fields stay null.
     */
    private void setupFacebookLogin() {

        mFacebookLoginEnabled = FacebookSdk.isInitialized() &&
            !TextUtils.isEmpty(FacebookSdk.getApplicationId());

        Debug.v("facebookLoginEnabled: %b", mFacebookLoginEnabled);

        if (mFacebookLoginEnabled) {

            mFacebookCallbackManager = CallbackManager.Factory.create();

            mFacebookLoginManager = LoginManager.getInstance();

            // These callbacks are reached through onActivityResult forwarding to
            // mFacebookCallbackManager after startFacebookLogin opens the Facebook flow.
            mFacebookLoginManager.registerCallback(
                mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Debug.v("Facebook auth token received!");

                        if (mContext != null) {
                            // Only the access token string is passed on; on this path the buttons
                            // stay disabled until signIn fails or the activity closes.
                            signIn(null, null, loginResult.getAccessToken().getToken(), null, null, false);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Debug.v("Facebook auth was canceled!");
                        enableAllButtons();
                    }

                    @Override
                    public void onError(@NonNull FacebookException error) {

                        Debug.v("Error authenticating with Facebook: %s", error.getMessage());

                        if (mContext != null) {
                            // Lowercasing with Locale.US keeps the match independent of the device
                            // locale, for example the Turkish dotted and dotless i.
                            if (error.getMessage() != null &&
                                error.getMessage().toLowerCase(Locale.US).contains("connection_failure")) {
                                showMessage(getString(R.string.check_your_internet_connection));
                            } else {
                                showMessage(getString(R.string.facebook_auth_error));
                            }
                        }
                        enableAllButtons();
                    }
                });
        }
    }

    /**
     * Only builds the client; the sign-in intent is launched later by startGoogleLogin.
     */
    private void setupGoogleLogin(@NonNull String webClientID) {

        // Configure Google Sign In, request the user's basic profile and ID tokens
        GoogleSignInOptions gso = new GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientID)
            .requestEmail()
            .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Tries two One Tap requests in turn. The first accepts saved passwords or Google accounts
     * already authorized for this app. If it fails, a second request offers any Google account on
     * the device with no password option. If that also fails, nothing is shown and the normal
     * screen stays in place. Either success launches mOneTapLauncher.
     */
    private void setupOneTapSignIn(@NonNull String webClientID) {

        mOneTapClient = Identity.getSignInClient(this);
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(webClientID)
                        .setFilterByAuthorizedAccounts(true)
                        .build())
                .build();

        mOneTapClient.beginSignIn(signInRequest)
            .addOnSuccessListener(this, result -> {
                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build();
                mOneTapLauncher.launch(intentSenderRequest);
            })
            .addOnFailureListener(this, e -> {
                // No credentials found. launch sign up process.
                Debug.v("No saved credentials found. Attempt One Tap Sign Up.");

                BeginSignInRequest signUpRequest = BeginSignInRequest.builder()
                    .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(webClientID)
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                    .build();

                mOneTapClient.beginSignIn(signUpRequest)
                    .addOnSuccessListener(this, result -> {
                        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build();
                        mOneTapLauncher.launch(intentSenderRequest);
                    })
                    .addOnFailureListener(this, e1 -> {
                        // No Google Accounts found. Just continue presenting the signed-out UI.
                        Debug.v("No Google accounts found on device.");
                    });
            });
    }

    /**
     * Every login path ends here, and which argument is non-empty decides how the result code is
     * chosen. Facebook is checked first, then Google, and anything else counts as a plain login.
     * Example: a Google token with a server sign-in count of 1 gives RESULT_USER_SIGNED_UP_GOOGLE,
     * while a count of 5 gives RESULT_USER_LOGGED_IN_GOOGLE; an email and password, or an OTP,
     * gives RESULT_USER_LOGGED_IN.
     */
    public void signIn(
        @Nullable String email,
        @Nullable String password,
        @Nullable String facebookAuthToken,
        @Nullable String googleAuthToken,
        @Nullable String adminLoginToken,
        boolean usedOneTap) {

        Debug.v();

        final UserAsset user = new UserAsset();
        user.setEmail(email);
        user.setPassword(password);
        user.setFacebookAuthenticationToken(facebookAuthToken);
        user.setGoogleAuthenticationToken(googleAuthToken);
        user.setAdminLoginToken(adminLoginToken);

        UserUtils.startSession(this, user, new NetworkClient.Callback() {

            @Override
            public void success(Response response) {

                Debug.v();

                if (mContext != null) {

                    // Shadows the request object: the stored active user, which is written after
                    // startSession succeeds, is what gets passed on. If none loads, the callback
                    // does nothing and the activity stays open.
                    UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

                    Debug.v(user);

                    if (user != null) {

                        Debug.v("Successfully started session.");

                        if (!TextUtils.isEmpty(facebookAuthToken)) {

                            // Check if this is a returning user or a new sign up.
                            mResultCode = (user.getSignInCount() == 1) ?
                                RESULT_USER_SIGNED_UP_FACEBOOK : RESULT_USER_LOGGED_IN_FACEBOOK;
                        } else if (!TextUtils.isEmpty(googleAuthToken)) {

                            // Check if this is a returning user or a new sign up.
                            mResultCode = (user.getSignInCount() == 1) ?
                                RESULT_USER_SIGNED_UP_GOOGLE : RESULT_USER_LOGGED_IN_GOOGLE;
                        } else {
                            mResultCode = RESULT_USER_LOGGED_IN;
                        }

                        // Copying the password onto the stored user lets completeOnUserSuccess
                        // offer it to Smart Lock. For Facebook, Google or OTP sign-ins the
                        // password is null, so no save is offered.
                        if (!usedOneTap) {
                            // We logged in without Google's One Tap so we'll need to store user's credentials
                            // for upload in Google's Smart Lock
                            user.setPassword(password);
                        }

                        completeOnUserSuccess(user);
                    }
                }
            }

            @Override
            public void failed(Response response) {

                Debug.v("status: %d, reason: %s, failed attempts: %d", response.getStatus(), response.getMessage(), mFailedLoginAttempts);

                if (mContext != null) {

                    // The counter is incremented before the dialog is chosen. Example: failures
                    // one and two show the server message, and the third (count 3, not below 3)
                    // switches to the reset-password prompt.
                    mFailedLoginAttempts++;

                    enableAllButtons();

                    HashMap<String, String> properties = new HashMap<>();
                    properties.put(mContext.getString(R.string.property_reason), response.getMessage());

                    Analytics.trackEvent(mContext.getString(R.string.event_failed_to_login),  properties);

                    String title = null;
                    String subTitle = null;
                    // For status 422 the title and subtitle come from product vars, which default
                    // to null. If neither is found the generic dialogs below are used. If only one
                    // is found, the got-it dialog shows it with the other left null.
                    if (422 == response.getStatus()) {
                        // attempt to load errors from product var
                        title = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.sign_in_screen_login_error_popup_user_doesnt_exists_line_1), null);
                        subTitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.sign_in_screen_login_error_popup_user_doesnt_exists_line_2), null);
                    }

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext);

                    // show error or message from backend
                    if (title == null && subTitle == null) {

                        if (mFailedLoginAttempts < 3) {
                            builder
                                    .setTitle(R.string.ua_message_user_unable_to_signin)
                                    .setSubTitle(response.getMessage())
                                    .setPositiveButton(android.R.string.ok, null);
                        } else {
                            builder
                                    .setTitle(R.string.ua_incorrect_password)
                                    .setSubTitle(R.string.ua_failed_login_reset_password)
                                    .setNeutralButton(R.string.not_now, null)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                                        // Copies the current navigation item, sets action 103 with
                                        // the attempted email, and lets FragmentFactory swap in
                                        // that fragment within this activity.
                                        NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
                                        navigationItemAsset.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, 103);
                                        navigationItemAsset.getExtraBundle().putString(UserAccountActivity.KEY_EMAIL, email);

                                        FragmentFactory.setFragment(UserAccountActivity.this, navigationItemAsset);
                                    });
                        }
                    } else {
                        builder
                                .setTitle(title)
                                .setSubTitle(subTitle)
                                .setPositiveButton(R.string.got_it, null);
                    }

                    builder.create().show();
                }
            }
        });
    }

    /**
     * Registers a new account with a first name, email and password. On success it loads the
     * stored active user, sets RESULT_USER_SIGNED_UP and copies the password back so
     * completeOnUserSuccess can offer to save it. On failure it records analytics, re-enables the
     * buttons and shows a dialog.
     */
    public void signUp(@NonNull String name, @NonNull String email, @NonNull final String password) {

        Debug.v();

        UserAsset user = new UserAsset();
        user.setFirstName(name);
        user.setEmail(email);
        user.setPassword(password);

        UserUtils.registerUser(this, user, new NetworkClient.Callback() {

            @Override
            public void success(@NonNull Response response) {

                Debug.v("response: %s", response);

                if (mContext != null) {

                    UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

                    Debug.v(user);

                    if (user != null) {

                        mResultCode = RESULT_USER_SIGNED_UP;

                        user.setPassword(password);

                        completeOnUserSuccess(user);
                    }
                }
            }

            @Override
            public void failed(@NonNull Response response) {

                Debug.v("status: %d, error: %s", response.getStatus(), response.getMessage());

                if (mContext != null) {

                    // Both the reason and the registration method are tracked; the method value
                    // names this native email form.
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put(getString(R.string.property_reason), response.getMessage());
                    properties.put(getString(R.string.property_method), getString(R.string.value_native));

                    Analytics.trackEvent(mContext.getString(R.string.event_sign_up_fail), properties);

                    enableAllButtons();

                    CustomDialogFragment.Builder dialogBuilder = new CustomDialogFragment
                            .Builder(mContext);

                    // Detected by substring match of the server message against a string resource;
                    // the null check is needed because calling contains on a null message would
                    // throw.
                    if (response.getMessage() != null && response.getMessage().contains(getString(R.string.api_user_account_email_has_already_been_taken))) {

                        dialogBuilder.setSubTitle(R.string.ua_account_already_exists)
                                .setNeutralButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                                    // Redirects to action 100 with the email prefilled, so the
                                    // user can sign in to the existing account from this activity.
                                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
                                    navigationItemAsset.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, 100);
                                    navigationItemAsset.getExtraBundle().putString(UserAccountActivity.KEY_EMAIL, email);

                                    FragmentFactory.setFragment(UserAccountActivity.this, navigationItemAsset);
                                });
                    } else {

                        dialogBuilder.setTitle(R.string.ua_message_user_unable_to_register)
                                .setSubTitle(response.getMessage())
                                .setPositiveButton(android.R.string.ok, null);
                    }

                    dialogBuilder.create().show();
                }
            }
        });
    }

    /**
     * Buttons stay disabled until a Facebook callback runs: cancel and error re-enable them, and
     * success hands off to signIn.
     */
    public void startFacebookLogin() {

        enableAllButtons(false);

        // Facebook Login Permissions
        mFacebookLoginManager.logInWithReadPermissions(this, mFacebookPermissions);
    }

    /**
     * The intent comes from the client built in setupGoogleLogin, so this works only for actions
     * that ran provider setup in onCreate.
     */
    public void startGoogleLogin() {

        enableAllButtons(false);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mGoogleSignInLauncher.launch(signInIntent);
    }

    /**
     * Requires a stored active user; if none loads, no request is sent and the buttons are left as
     * they are. On failure, the server message is shown only if non-empty, and the buttons are
     * re-enabled.
     */
    public void updatePassword(@NonNull String password) {

        Debug.v();

        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (user != null) {

            UserUtils.updatePassword(this, user, password, new NetworkClient.Callback() {
                @Override
                public void failed(Response response) {

                    Debug.v(response.getMessage());

                    if (mContext != null) {

                        if (!TextUtils.isEmpty(response.getMessage())) {
                            showMessage(response.getMessage());
                        }

                        enableAllButtons();
                    }
                }

                @Override
                public void success(Response response) {

                    Debug.v();

                    if (mContext != null) {
                        showMessage(R.string.ua_message_password_updated);
                        // Goes through the back callback registered in onCreate, which pops the
                        // fragment or closes the activity.
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Shown when closing without an authenticated user. OK only dismisses the dialog and leaves
     * the activity open. Exit finishes with the current mResultCode, which is RESULT_CANCELED
     * unless a success callback changed it.
     */
    private void signUpRequiredDialog() {

        Debug.v();

        new CustomDialogFragment.Builder(mContext)
                .setTitle(R.string.account_required)
                .setSubTitle(R.string.create_account_to_use_app)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.exit_app, (dialog, which) -> {
                    setResult(mResultCode);
                    finish();
                }).create().show();
    }
}
