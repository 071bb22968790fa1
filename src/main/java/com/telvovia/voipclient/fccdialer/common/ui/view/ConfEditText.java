/*
 * An edit text with one clear button on its right edge. The base class gets the buttons to show
 * from getActionButtons and reports taps through onAction. A tap on the clear action empties the
 * text and keeps the soft keyboard up for more typing.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telvovia.voipclient.common.ui.view.AbsActionsEditText;
import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.fccdialer.common.R;

import java.util.ArrayList;

public class ConfEditText extends AbsActionsEditText {

    public static final int ACTION_CLEAR_INPUT = 0;

    private ActionButton mClearInputActionButton = null;

    public ConfEditText(Context context) {
        super(context);
        init();
    }

    public ConfEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The button is built once per instance and reused on every getActionButtons call.
        mClearInputActionButton = new ActionButton(
                ACTION_CLEAR_INPUT,
                ActionButton.ALIGN_RIGHT,
                getResources().getDrawable(R.drawable.clear_edit_view_btn)
        );
    }

    @Override
    protected ArrayList<ActionButton> getActionButtons() {
        // The base class's pool list is reused and cleared on each call, so the single button is
        // never added twice.
        final ArrayList<ActionButton> actionButtons = getActionButtonsPool();
        actionButtons.clear();
        actionButtons.add(mClearInputActionButton);
        return actionButtons;
    }

    @Override
    protected void onAction(final int actionId) {
        super.onAction(actionId);
        switch (actionId) {
            case ACTION_CLEAR_INPUT: {
                // Setting null empties the field; the keyboard is shown again so typing can carry
                // on straight away.
                setText(null);
                KeyboardUtils.showSoftKeyboard(this);
                break;
            }
        }
    }
}
