/*
 * Sign-in screen on the shared user-account layout, with email and password fields, third-party
 * login buttons, terms and a switch to sign-up. Continue passes the email and password to
 * UserAccountActivity.signIn, with the three token arguments null and the last flag false. If
 * either field isn't valid, it shows the errors instead.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;

/**
 * Sign in with an email and password, Google or Facebook.
 */
public class SignInFragment extends BaseUserAccountFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_account;
    }

    @Override
    public void onContinueButtonClick() {
        super.onContinueButtonClick();

        if (mEmailState == InputFieldState.VALID && mPasswordState == InputFieldState.VALID) {
            ((UserAccountActivity) mContext).signIn(getFieldText(mEmailInput), getFieldText(mPasswordInput), null, null, null, false);
        } else {
            // Both checks run, not just the first failing one, so every bad field shows its error
            // at the same time.
            onEmailInputFocusChanged(false);
            onPasswordInputFocusChanged(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupUpArrow();
        setupTitleView(R.string.sign_in_screen_title, R.string.sign_in);
        setupSubtitleView(R.string.sign_in_screen_subtitle);
        setupEmailInput();
        setupPasswordInput();
        setupContinueButton(R.string.sign_in_screen_continue_button);
        setupThirdPartyLoginButtons();
        setupTermsOfUse();
        setupChangeFlowLabel(R.string.dont_have_an_account);
        // getString is called when the switch is tapped, not during setup.
        setupChangeFlowAction(R.string.sign_up, action -> onNavigate(101,
            android.R.transition.slide_left, android.R.transition.slide_right, getString(R.string.event_tapped_sign_up)));
    }
}
