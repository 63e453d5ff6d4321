/*
 * Update-password screen on the shared user-account layout, with only a password field and a
 * continue button. Continue passes the password to UserAccountActivity.updatePassword when its
 * state is VALID, and otherwise runs the password field's error check.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;

/**
 * Choose a new password for the signed-in user.
 */
public class UpdatePasswordFragment extends BaseUserAccountFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_account;
    }

    @Override
    public void onContinueButtonClick() {
        super.onContinueButtonClick();

        // The cast needs this screen to be hosted by a UserAccountActivity, and no email is asked
        // for here.
        if (mPasswordState == InputFieldState.VALID) {
            ((UserAccountActivity) mContext).updatePassword(getFieldText(mPasswordInput));
        } else {
            onPasswordInputFocusChanged(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupUpArrow();
        setupTitleView(R.string.update_password_screen_title, R.string.update_password);
        setupSubtitleView(R.string.update_password_screen_subtitle);
        setupPasswordInput();
        setupContinueButton(R.string.update_password_screen_continue_button);
    }
}
