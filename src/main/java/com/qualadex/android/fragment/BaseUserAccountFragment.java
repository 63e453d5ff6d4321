/*
 * Builds the shared screen parts for the user-account fragments. Subclasses call the setup methods
 * once `mView` exists; these inflate view stubs for the email and password fields, the continue
 * button, the social login buttons, the terms text and the titles. Text watchers sort each field
 * into EMPTY, INVALID or VALID, and the focus handlers turn that state into an error message when
 * a field loses focus. `onNavigate` puts a user action and an enter-transition id into a new
 * item's extra bundle, and the next fragment's `onCreate` reads the transition id back.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.transition.TransitionInflater;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CustomClickableSpan;

import java.util.Locale;

@SuppressWarnings("SameParameterValue")
public abstract class BaseUserAccountFragment extends BaseFragment {

	/**
	 * Bundle key for the enter-transition resource id; `onNavigate` writes it and `onCreate` reads
	 * it, where a missing key yields 0, meaning no transition.
	 */
	private static final String KEY_ENTER_TRANSITION = "key_enter_transition";

	/**
	 * EMPTY means no text, INVALID means text that fails the field's check, and VALID means it
	 * passes.
	 */
	public enum InputFieldState {
		EMPTY, INVALID, VALID,
	}

	/**
	 * Error strings resolved once in `onCreate` so the focus handlers can reuse them.
	 */
	String mErrorEmailInvalid;
	String mErrorFieldRequired;
	String mErrorFirstNameInvalid;
	String mErrorPasswordInvalid;

	/**
	 * Extra bottom margin in pixels, added under a layout while it shows an error;
	 * `setFieldFocused` resets it to 0.
	 */
	int mErrorFieldTopMargin;

	/**
	 * Starting as EMPTY means a field left without typing shows the required error as soon as it
	 * loses focus.
	 */
	InputFieldState mEmailState = InputFieldState.EMPTY;
	InputFieldState mPasswordState = InputFieldState.EMPTY;

	Button mContinueButton;
	TextInputEditText mEmailInput;
	TextInputEditText mPasswordInput;

	TextInputLayout mEmailTextInputLayout;
	TextInputLayout mPasswordTextInputLayout;

	/**
	 * Both stay null until `setupThirdPartyLoginButtons` runs, and the Facebook button stays null
	 * when that login is disabled, so users must null-check them.
	 */
	View mFacebookButton;
	View mGoogleButton;

	/**
	 * Loads the product variable named by the `pvarId` string, falling back to the default string;
	 * 0 as `defaultStringId` passes null. An empty result leaves the view's existing text
	 * untouched, and non-empty text is parsed as compact HTML.
	 */
	private void setupTextViewWithPvar(@NonNull TextView textView, @StringRes int pvarId, @StringRes int defaultStringId) {
		final String defaultString = defaultStringId != 0
				? getString(defaultStringId)
				: null;
		final String productVar = AssetHelper.loadProductVar(mContext, getString(pvarId), defaultString);
		if (!TextUtils.isEmpty(productVar)) {
			textView.setText(Html.fromHtml(productVar, Html.FROM_HTML_MODE_COMPACT));
		}
	}

	/**
	 * Toggles only the social buttons; the continue button is handled separately by
	 * `setContinueButtonEnabled`.
	 */
	public void enableAllButtons(boolean isEnabled) {
		if (mFacebookButton != null) {
			mFacebookButton.setEnabled(isEnabled);
		}

		if (mGoogleButton != null) {
			mGoogleButton.setEnabled(isEnabled);
		}
	}

	public String getFieldText(@NonNull TextInputEditText textInput) {
		final Editable editable = textInput.getText();
		String text = (editable != null) ? editable.toString() : "";
		if (textInput.equals(mEmailInput)) {
			text = text.toLowerCase(Locale.ROOT).trim();
		}
		return text;
	}

	/**
	 * Shared by the continue button and the password field's editor action. The disabled social
	 * buttons are enabled again by the next text change in either field.
	 */
	public void onContinueButtonClick() {
		Utils.hideKeyboard(mContext, mContinueButton);
		enableAllButtons(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mErrorFieldRequired = getString(R.string.ua_required);
		mErrorFirstNameInvalid = getString(R.string.ua_invalid_characters_found);
		mErrorEmailInvalid = getString(R.string.ua_email_invalid);
		mErrorPasswordInvalid = getString(R.string.ua_must_be_at_least_8_characters);

		mErrorFieldTopMargin = getResources().getDimensionPixelSize(R.dimen.global_padding_medium);

		// The extra bundle is assumed non-null here.
		final Bundle bundle = mNavigationItemAsset.getExtraBundle();
		final int enterTransitionId = bundle.getInt(KEY_ENTER_TRANSITION);
		if (enterTransitionId != 0) {
			setEnterTransition(TransitionInflater.from(mContext).inflateTransition(enterTransitionId));
		}
	}

	/**
	 * Losing focus while EMPTY shows the required error, and losing focus while INVALID (for
	 * example "ann@") shows the invalid-email error. Any other case, gaining focus or losing it
	 * while VALID, clears the error.
	 */
	public void onEmailInputFocusChanged(boolean isFocused) {
		if (!isFocused && mEmailState == InputFieldState.EMPTY) {
			setFieldError(mEmailTextInputLayout, mErrorFieldRequired);
		} else if (!isFocused && mEmailState == InputFieldState.INVALID) {
			setFieldError(mEmailTextInputLayout, mErrorEmailInvalid);
		} else {
			setFieldFocused(mEmailTextInputLayout, mEmailInput, isFocused);
		}
	}

	/**
	 * The exit transition is set before `setFragment` so it applies when this fragment is
	 * replaced. Unlike the enter id, `exitTransition` is inflated without a 0 check, so it must be
	 * a real transition resource.
	 */
	public void onNavigate(int userAction, int exitTransition, int enterTransition, String event) {
		// Transition to the next screen.
		setExitTransition(TransitionInflater.from(mContext).inflateTransition(exitTransition));

		// Navigate to the next screen.
		final NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mContext, mNavigationItemAsset);
		navigationItemAsset.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, userAction);
		navigationItemAsset.getExtraBundle().putInt(KEY_ENTER_TRANSITION, enterTransition);
		setFragment(navigationItemAsset);

		// Tie the navigation to an event.
		Analytics.trackEvent(event);
	}

	public void onPasswordInputFocusChanged(boolean isFocused) {
		if (!isFocused && mPasswordState == InputFieldState.EMPTY) {
			setFieldError(mPasswordTextInputLayout, mErrorFieldRequired);
		} else if (!isFocused && mPasswordState == InputFieldState.INVALID) {
			setFieldError(mPasswordTextInputLayout, mErrorPasswordInvalid);
		} else {
			setFieldFocused(mPasswordTextInputLayout, mPasswordInput, isFocused);
		}
	}

	public void setContinueButtonEnabled(boolean isEnabled) {
		if (mContinueButton != null) {
			mContinueButton.setEnabled(isEnabled);
		}
	}

	public void setEmailInputValue(@NonNull String value) {
		// Posting defers `setText` to the view's message queue. The text watcher still fires, so
		// `mEmailState` is updated from the prefilled value.
		mEmailInput.post(() -> mEmailInput.setText(value));
	}

	/**
	 * The margin is added only when the layout has no helper text.
	 */
	public void setFieldError(@NonNull TextInputLayout inputLayout, @NonNull String error) {
		inputLayout.setError(error);
		if (TextUtils.isEmpty(inputLayout.getHelperText())) {
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams();
			params.bottomMargin = mErrorFieldTopMargin;
		}
	}

	/**
	 * Clears the error and the extra margin in every case, but shows the keyboard only when focus
	 * was gained.
	 */
	public void setFieldFocused(@NonNull TextInputLayout inputLayout, @NonNull TextInputEditText textInput, boolean isFocused) {
		inputLayout.setError(null);
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams();
		params.bottomMargin = 0;

		if (isFocused) {
			Utils.showKeyboard(mContext, textInput);
		}
	}

	public void setupChangeFlowAction(@StringRes int textId, View.OnClickListener listener) {
		final TextView textView = mView.findViewById(R.id.change_flow_action);

		textView.setText(textId);
		textView.setOnClickListener(listener);
	}

	public void setupChangeFlowLabel(@StringRes int textId) {
		final TextView textView = mView.findViewById(R.id.change_flow_label);

		textView.setText(textId);
	}

	public void setupContinueButton(@StringRes int pvarId) {
		// With no default string, the button keeps its layout text if the product variable is
		// empty.
		mContinueButton = mView.findViewById(R.id.continue_button);
		mContinueButton.setOnClickListener(view -> onContinueButtonClick());
		setupTextViewWithPvar(mContinueButton, pvarId, 0);
	}

	public void setupEmailInput() {
		// A ViewStub leaves the hierarchy once inflated, so this method can run only once per
		// view.
		final View emailHolder = ((ViewStub) mView.findViewById(R.id.email_holder)).inflate();

		final TextView labelTextView = emailHolder.findViewById(R.id.label);
		labelTextView.setText(R.string.email_address);

		mEmailTextInputLayout = emailHolder.findViewById(R.id.text_input_layout);

		// The inner stub gets its email-specific layout before it is inflated.
		final ViewStub textInputViewStub = emailHolder.findViewById(R.id.text_input);
		textInputViewStub.setLayoutResource(R.layout.input_email);
		mEmailInput = (TextInputEditText) textInputViewStub.inflate();
		mEmailInput.setOnFocusChangeListener((view, isFocused) -> onEmailInputFocusChanged(isFocused));
		mEmailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The state is checked on the raw text, before the trimming and lowercasing done
				// by `getFieldText`. Text must fully match `Patterns.EMAIL_ADDRESS` to be VALID.
				mEmailState = TextUtils.isEmpty(charSequence)
						? InputFieldState.EMPTY
						: Patterns.EMAIL_ADDRESS.matcher(charSequence).matches() ? InputFieldState.VALID : InputFieldState.INVALID;

				enableAllButtons(true);
			}
		});

		// Prefills the email passed in through the navigation bundle, if there is one.
		final Bundle bundle = mNavigationItemAsset.getExtraBundle();
		final String emailValue = bundle.getString(UserAccountActivity.KEY_EMAIL);
		if (!TextUtils.isEmpty(emailValue)) {
			setEmailInputValue(emailValue);
		}
	}

	public void setupPasswordInput() {
		final View passwordHolder = ((ViewStub) mView.findViewById(R.id.password_holder)).inflate();

		final TextView labelTextView = passwordHolder.findViewById(R.id.label);
		labelTextView.setText(R.string.password);

		mPasswordTextInputLayout = passwordHolder.findViewById(R.id.text_input_layout);
		// Adds the show/hide password end icon, drawn with the eye drawable.
		mPasswordTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
		mPasswordTextInputLayout.setEndIconDrawable(R.drawable.ic_eye);

		final ViewStub textInputViewStub = passwordHolder.findViewById(R.id.text_input);
		textInputViewStub.setLayoutResource(R.layout.input_password);
		mPasswordInput = (TextInputEditText) textInputViewStub.inflate();
		mPasswordInput.setOnFocusChangeListener((view, isFocused) -> onPasswordInputFocusChanged(isFocused));
		mPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The old state is kept so an error is cleared only on the change to VALID. For
				// example, typing an 8th character into "abc1234" moves the state from INVALID to
				// VALID and removes the error while the user is still typing. The keyboard is
				// requested again only if the field still has focus.
				final InputFieldState oldState = mPasswordState;
				mPasswordState = TextUtils.isEmpty(charSequence)
						? InputFieldState.EMPTY
						: charSequence.length() < 8 ? InputFieldState.INVALID : InputFieldState.VALID;

				if (mPasswordState == InputFieldState.VALID && oldState != mPasswordState) {
					setFieldFocused(mPasswordTextInputLayout, mPasswordInput, mPasswordInput.hasFocus());
				}

				enableAllButtons(true);
			}
		});

		// Any editor action, whatever its id, acts like the continue button, and returning true
		// consumes the event.
		mPasswordInput.setOnEditorActionListener((v, actionId, event) -> {
			onContinueButtonClick();

			return true;
		});
	}

	public void setupSubtitleView(@StringRes int pvarId) {
		final TextView subtitleTextView = mView.findViewById(R.id.subtitle);
		// No default string, so an empty product variable keeps the layout's subtitle.
		setupTextViewWithPvar(subtitleTextView, pvarId, /* defaultStringId */ 0);
	}

	public void setupTermsOfUse() {
		Debug.v();

		final String termsText = getString(R.string.terms_and_conditions);
		final String privacyPolicyText = getString(R.string.privacy_policy);
		// The link texts are located with `indexOf` in the concatenated string. They are always
		// present, but a span lands on the first occurrence, which falls inside the lead-in text
		// if that text contains the same words.
		final String combinedText = getString(R.string.by_continuing_you_agree_to_the) + termsText + getString(R.string.and) + privacyPolicyText;
		final SpannableString spannableString = new SpannableString(combinedText);

		// Colorize the "Terms and Conditions" and open it in a custom tab.
		final CustomClickableSpan termsClickable = new CustomClickableSpan(mContext, R.color.mastery_blue_500, widget -> {
			// The second argument is the account label string, passed along with the URL.
			Utils.openUrlInCustomTabs(mContext, "https://company.example/eula", mContext.getString(R.string.value_user_account));
		});
		final int termsIndex = combinedText.indexOf(termsText);
		spannableString.setSpan(termsClickable, termsIndex, termsIndex + termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Colorize the "Privacy Policy" and open it in a custom tab.
		final CustomClickableSpan privacyClickable = new CustomClickableSpan(mContext, R.color.mastery_blue_500, widget -> {
			Utils.openUrlInCustomTabs(mContext, "https://company.example/privacy", mContext.getString(R.string.value_user_account));
		});
		final int privacyIndex = combinedText.indexOf(privacyPolicyText);
		spannableString.setSpan(privacyClickable, privacyIndex, privacyIndex + privacyPolicyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		final TextView termsOfUseTextView = mView.findViewById(R.id.terms_of_use);
		// Without `LinkMovementMethod` the clickable spans would not receive taps.
		termsOfUseTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsOfUseTextView.setText(spannableString);
	}

	public void setupThirdPartyLoginButtons() {
		Debug.v();

		final ViewStub thirdPartyLoginViewStub = mView.findViewById(R.id.third_party_login_holder);
		thirdPartyLoginViewStub.inflate();

		// The cast requires the host to be a `UserAccountActivity`. The Facebook button is made
		// visible and wired only when that login is enabled, while the Google button is always
		// wired.
		if (((UserAccountActivity) mContext).isFacebookLoginEnabled()) {
			mFacebookButton = mView.findViewById(R.id.facebook_button);
			mFacebookButton.setVisibility(View.VISIBLE);
			mFacebookButton.setOnClickListener(view -> {
				((UserAccountActivity) mContext).startFacebookLogin();
			});
		}

		mGoogleButton = mView.findViewById(R.id.google_button);
		mGoogleButton.setOnClickListener(view -> {
			((UserAccountActivity) mContext).startGoogleLogin();
		});
	}

	public void setupTitleView(@StringRes int titlePvarId, @StringRes int titleStringId) {
		final TextView titleTextView = mView.findViewById(R.id.title);
		// Unlike the subtitle, the title falls back to `titleStringId` when the product variable
		// is missing.
		setupTextViewWithPvar(titleTextView, titlePvarId, titleStringId);
	}

	public void setupUpArrow() {
		final View upArrowButton = mView.findViewById(R.id.up_arrow);
		upArrowButton.setOnClickListener(view -> {
			// Routing through the dispatcher means registered back callbacks handle the up arrow
			// the same way as the system back action.
			final OnBackPressedDispatcher onBackPressedDispatcher = requireActivity().getOnBackPressedDispatcher();
			onBackPressedDispatcher.onBackPressed();
		});
	}

}
