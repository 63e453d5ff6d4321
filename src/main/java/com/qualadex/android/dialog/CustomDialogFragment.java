/*
 * Builds an AlertDialog inside a DialogFragment from settings gathered by the nested Builder.
 * create hands the Builder itself to a new fragment, and onCreateDialog reads the title, subtitle
 * and buttons when the dialog is made. show attaches the fragment, under a fixed tag, to the
 * fragment manager of the Builder's context. A button is added only when its text id is non-zero,
 * so buttons that were never set don't appear.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * An alert with a title, a subtitle and up to three buttons, built through {@link Builder} and
 * shown over the activity that built it.
 */
public class CustomDialogFragment extends DialogFragment {

    private static final String TAG = "custom_dialog";

    /**
     * Held by reference, so settings changed on the Builder after create still count if they are
     * made before the dialog is built.
     */
    private Builder mBuilder;

    public static class Builder {

        /**
         * Used both to resolve string ids when they are set and, in show, as the FragmentActivity
         * whose fragment manager hosts the dialog.
         */
        private final Context mContext;
        private String mTitle;
        private String mSubTitle;
        /**
         * 0 means no button, since 0 is never a valid resource id.
         */
        private int mPositiveTextId;
        private int mNeutralTextId;
        private int mNegativeTextId;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNeutralListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        public CustomDialogFragment create() {
            CustomDialogFragment dialogFragment = new CustomDialogFragment();
            dialogFragment.mBuilder = this;
            return dialogFragment;
        }

        public Builder setNegativeButton(@StringRes int textId, @Nullable DialogInterface.OnClickListener listener) {
            mNegativeTextId = textId;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(@StringRes int textId, @Nullable DialogInterface.OnClickListener listener) {
            mNeutralTextId = textId;
            mNeutralListener = listener;
            return this;
        }

        public Builder setPositiveButton(@StringRes int textId, @Nullable DialogInterface.OnClickListener listener) {
            mPositiveTextId = textId;
            mPositiveListener = listener;
            return this;
        }

        public Builder setSubTitle(@StringRes int subTitleId) {
            // The string is resolved now through mContext, unlike button ids, which AlertDialog
            // resolves when it builds the dialog.
            return setSubTitle(mContext.getString(subTitleId));
        }

        public Builder setSubTitle(@Nullable String subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        public Builder setTitle(@StringRes int titleId) {
            return setTitle(mContext.getString(titleId));
        }

        public Builder setTitle(@Nullable String title) {
            mTitle = title;
            return this;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireContext is the host's context at the time the dialog is built, not the Builder's.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
            .setTitle(mBuilder.mTitle)
            .setMessage(mBuilder.mSubTitle);
        // Each button is checked on its own, so any subset can appear; calling only
        // setPositiveButton, for example, gives a single button.
        if (mBuilder.mPositiveTextId != 0) {
            // A null listener still adds the button, and a click then just closes the dialog.
            builder.setPositiveButton(mBuilder.mPositiveTextId, mBuilder.mPositiveListener);
        }
        if (mBuilder.mNeutralTextId != 0) {
            builder.setNeutralButton(mBuilder.mNeutralTextId, mBuilder.mNeutralListener);
        }
        if (mBuilder.mNegativeTextId != 0) {
            builder.setNegativeButton(mBuilder.mNegativeTextId, mBuilder.mNegativeListener);
        }
        return builder.create();
    }

    public void show() {
        // The Builder's context must be a FragmentActivity for this cast to work, and the fixed
        // TAG lets the fragment be found by that tag.
        show(((FragmentActivity) mBuilder.mContext).getSupportFragmentManager(), TAG);
    }
}
