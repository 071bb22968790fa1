package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{

    /**
     * Hides a soft keyboard
     * 
     * @param v
     *            Valid view to use to locate current soft keyboard
     * @return true if the soft keyboard is hidden, false if it was already hidden before
     */
    public static boolean hideSoftKeyboard(final View v)
    {
        InputMethodManager mgr = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 means no hide restrictions. A view not attached to a window supplies a null
        // token.
        return mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Shows a soft keyboard
     * 
     * @param v
     *            Valid view to use to locate current soft keyboard
     * @return true if the soft keyboard is shown, false if it was already shown
     */
    public static boolean showSoftKeyboard(final View v)
    {
        InputMethodManager mgr = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard as an implicit rather than explicit user request.
        return mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
}
