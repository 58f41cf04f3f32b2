/*
 * adjust switches the window to resize mode and, for an activity that is a listener, hooks the
 * root view's global layout events. Each layout pass recomputes keyboard visibility from the
 * visible display frame and reports only changes.
 */
package com.calbeno.xm.sdk.surveymanagement.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.calbeno.xm.sdk.surveymanagement.listener.KeyboardVisibilityListener;

/**
 * Lets a survey activity's layout follow the soft keyboard: the window is resized (not panned)
 * when the keyboard appears, and an activity that is a KeyboardVisibilityListener is told each
 * time the keyboard appears or goes, for example to scroll its web view back to the touched field.
 */
public class LayoutAdjuster {
    /**
     * The share of the root view's height that the part hidden below the visible frame must exceed
     * to count as a keyboard rather than a navigation bar.
     */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    /**
     * The last reported state, shared by every layout pass; because it starts false, a first
     * layout with the keyboard hidden reports nothing.
     */
    private boolean keyboardVisible = false;

    /**
     * @param activity the activity whose window is adjusted
     * @param rootView the root view of the activity's window
     */
    public void adjust(final Activity activity, final View rootView) {
        // Set for every activity, whether or not it is a listener.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (!(activity instanceof KeyboardVisibilityListener)) {
            return;
        }
        final KeyboardVisibilityListener listener = (KeyboardVisibilityListener) activity;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean visible = isKeyboardVisible(rootView);
                if (visible != keyboardVisible) {
                    keyboardVisible = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        });
    }

    private static boolean isKeyboardVisible(View rootView) {
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = rootView.getRootView().getHeight();
        // Example: a root height of 2000 with a visible frame bottom of 1400 leaves 600 hidden,
        // above 300 (15%), so the keyboard counts as shown; a 120 pixel navigation bar stays below
        // 300.
        int hiddenHeight = rootHeight - visibleFrame.bottom;
        // A root with no height yet, before layout, never counts as showing a keyboard.
        return rootHeight > 0 && hiddenHeight > rootHeight * KEYBOARD_MIN_HEIGHT_RATIO;
    }
}
