/*
 * Hides the soft keyboard through one shared instance. It passes the window token of the focused
 * view, or of the window's decor view when nothing has focus, to the input method service.
 */
package com.bravilia.android.support;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard.
 */
public class KeyboardHelper {

    private static final KeyboardHelper instance = new KeyboardHelper();

    public static KeyboardHelper getInstance() {
        return instance;
    }

    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideKeyboardFromView(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public void hideKeyboardFromView(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service or no view there is nothing to hide, so the call does
        // nothing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
