/*
 * Shows or hides the Android soft keyboard for a given view, or for whichever view currently has
 * focus in an activity.
 */
package com.briritra.ctrl.popoff.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtils {

    public static void showKeyboard(@NonNull final View view) {

        final Context context = view.getContext();

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case the call does nothing.
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(@NonNull final View view) {

        final Context context = view.getContext();

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes through the view's window token, which identifies the window whose
            // keyboard is dismissed.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(@NonNull final Activity activity) {

        // With no focused view there is no window to target, so the call does nothing.
        final View view = activity.getCurrentFocus();
        if (view != null) {
            KeyboardUtils.hideKeyboard(view);
        }
    }

    private KeyboardUtils() {}
}
