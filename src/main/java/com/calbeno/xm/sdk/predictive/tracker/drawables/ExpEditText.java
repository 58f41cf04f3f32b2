/*
 * A text field that can be flagged as in error. While the flag is set, its background is tinted
 * with the error colour, and the first text change after that clears both the flag and the tint.
 */
package com.calbeno.xm.sdk.predictive.tracker.drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calbeno.xm.sdk.common.utils.Util;

/**
 * The contact details field. A warning tints its underline in the error colour until the text is
 * changed again.
 */
public class ExpEditText extends EditText {
    /**
     * This flag stays false until setIsWarning(true) is called. onTextChanged tests it, so a plain
     * text change never touches the tint.
     */
    private boolean isWarning;

    public ExpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsWarning(boolean isWarning) {
        this.isWarning = isWarning;
        // Passing null removes the tint list, so the background goes back to its default colours.
        setBackgroundTintList(isWarning
                ? ColorStateList.valueOf(Util.getColorFromResource(getContext(), com.calbeno.xm.sdk.core.R.color.EXP_error_red))
                : null);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the EditText constructor too, before the field is initialised.
        if (isWarning) {
            // Clearing through setIsWarning resets the flag, so later keystrokes skip this branch
            // until the field is warned again.
            setIsWarning(false);
        }
    }
}
