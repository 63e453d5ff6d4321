/*
 * Resolves the colour resource to an int once, when built, and uses it for every draw; clicks go
 * straight to the listener passed in.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * A link span in the given colour that hands its clicks to a listener.
 */
public class CustomClickableSpan extends ClickableSpan {

    private final int mColor;
    private final View.OnClickListener mListener;

    public CustomClickableSpan(@NonNull Context context, @ColorRes int colorId, @NonNull View.OnClickListener listener) {
        mColor = ContextCompat.getColor(context, colorId);
        mListener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        mListener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        // The superclass applies the standard link styling, including the underline; setting the
        // colour afterwards replaces only the colour, so the link stays underlined.
        super.updateDrawState(textPaint);
        textPaint.setColor(mColor);
    }
}
