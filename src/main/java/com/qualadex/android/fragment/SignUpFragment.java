/*
 * Sign-up screen on the shared user-account layout, adding a first-name field to the email and
 * password fields. The first-name field is inflated from two ViewStubs and keeps its own state,
 * which is recomputed on every text change by matching FIRST_NAME_PATTERN. Focus changes either
 * show its error or apply focus styling. Continue sends the trimmed first name, the email and the
 * password to UserAccountActivity.signUp only when all three states are VALID; otherwise every
 * field is checked so its error shows.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;

import java.util.regex.Pattern;

/**
 * Create an account with a first name, an email and a password, or through Google or Facebook.
 */
public class SignUpFragment extends BaseUserAccountFragment {

    /**
     * Letters, spaces, apostrophes, periods and hyphens.
     */
    private static final Pattern FIRST_NAME_PATTERN = Pattern.compile("[\\p{L} .'-]+");

    /**
     * Starts as EMPTY, so pressing continue before typing shows the required error.
     */
    private InputFieldState mFirstNameState = InputFieldState.EMPTY;
    private TextInputEditText mFirstNameInput;
    private TextInputLayout mFirstNameTextInputLayout;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_user_account;
    }

    @Override
    public void onContinueButtonClick() {
        super.onContinueButtonClick();

        // The name is trimmed only here, after validation; spaces match the pattern, so " Ann " is
        // VALID and is sent as "Ann".
        if (mFirstNameState == InputFieldState.VALID && mEmailState == InputFieldState.VALID && mPasswordState == InputFieldState.VALID) {
            ((UserAccountActivity) mContext).signUp(getFieldText(mFirstNameInput).trim(), getFieldText(mEmailInput), getFieldText(mPasswordInput));
        } else {
            // All three handlers run so that every failing field shows its error together.
            onFirstNameInputFocusChanged(false);
            onEmailInputFocusChanged(false);
            onPasswordInputFocusChanged(false);
        }
    }

    /**
     * Same rules as the email field, with the invalid characters error for INVALID.
     */
    private void onFirstNameInputFocusChanged(boolean isFocused) {
        // Errors appear only when focus leaves the field; while it is focused, or once it is
        // VALID, the field just gets focus styling.
        if (!isFocused && mFirstNameState == InputFieldState.EMPTY) {
            setFieldError(mFirstNameTextInputLayout, mErrorFieldRequired);
        } else if (!isFocused && mFirstNameState == InputFieldState.INVALID) {
            setFieldError(mFirstNameTextInputLayout, mErrorFirstNameInvalid);
        } else {
            setFieldFocused(mFirstNameTextInputLayout, mFirstNameInput, isFocused);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupUpArrow();
        setupTitleView(R.string.sign_up_screen_title, R.string.create_account);
        setupSubtitleView(R.string.sign_up_screen_subtitle);
        setupFirstNameInput();
        setupEmailInput();
        setupPasswordInput();
        setupContinueButton(R.string.sign_up_screen_continue_button);
        setupThirdPartyLoginButtons();
        setupTermsOfUse();
        setupChangeFlowLabel(R.string.already_have_an_account);
        setupChangeFlowAction(R.string.sign_in, action -> onNavigate(100,
            android.R.transition.slide_right, android.R.transition.slide_left, getString(R.string.event_tapped_sign_in)));
    }

    private void setupFirstNameInput() {
        // ViewStub.inflate replaces the stub in its parent and works only once, so this setup must
        // run once per view, as onViewCreated does.
        final View firstNameHolder = ((ViewStub) mView.findViewById(R.id.first_name_holder)).inflate();

        final TextView labelTextView = firstNameHolder.findViewById(R.id.label);
        labelTextView.setText(R.string.first_name);

        mFirstNameTextInputLayout = firstNameHolder.findViewById(R.id.text_input_layout);

        final ViewStub textInputViewStub = firstNameHolder.findViewById(R.id.text_input);
        // The layout has to be set before inflate, and its root must be a TextInputEditText for
        // the cast below to work.
        textInputViewStub.setLayoutResource(R.layout.input_first_name);
        mFirstNameInput = (TextInputEditText) textInputViewStub.inflate();
        // The lambda's first argument is the input view, and it goes unused.
        mFirstNameInput.setOnFocusChangeListener((input, isFocused) -> onFirstNameInputFocusChanged(isFocused));
        mFirstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recomputed from the whole text on each change, so pasting and deleting are
                // covered too. \p{L} takes letters from any script and matches() needs the whole
                // text to fit: "" gives EMPTY, "José" and "Mary-Ann" give VALID, and "R2" gives
                // INVALID.
                mFirstNameState = TextUtils.isEmpty(charSequence)
                    ? InputFieldState.EMPTY
                    : FIRST_NAME_PATTERN.matcher(charSequence).matches() ? InputFieldState.VALID : InputFieldState.INVALID;
            }
        });
    }
}
