/*
 * Reset-password screen on the shared user-account layout, with a title, subtitle, email field and
 * continue button. Continue hands the email to UserAccountActivity.resetPassword when the email is
 * valid, and otherwise runs the field's error check.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;

/**
 * Ask for a password reset link by email.
 */
public class ResetPasswordFragment extends BaseUserAccountFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_account;
    }

    @Override
    public void onContinueButtonClick() {
        super.onContinueButtonClick();

        // mContext is the host activity, so this screen must be shown inside a
        // UserAccountActivity.
        if (mEmailState == InputFieldState.VALID) {
            ((UserAccountActivity) mContext).resetPassword(getFieldText(mEmailInput));
        } else {
            // Calling the focus handler as if focus had left runs the same check the field makes
            // on blur.
            onEmailInputFocusChanged(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupUpArrow();
        setupTitleView(R.string.reset_password_screen_title, R.string.reset_password);
        setupSubtitleView(R.string.reset_password_screen_subtitle);
        setupEmailInput();
        setupContinueButton(R.string.reset_password_screen_continue_button);
    }
}
