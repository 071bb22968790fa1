/*
 * Asks for a custom display name for one conference attendee in an edit box and hands the entered
 * text to a Listener when OK is tapped. create stores the attendee and listener. onCreate prefills
 * the box with the attendee's current UI name and wires Cancel and OK, and onStart clears window
 * flags so the soft keyboard can appear. Cancel only dismisses, and the listener hears nothing in
 * that case.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.fccdialer.common.R;

public class ConfAttendeeCustomNameDialog extends AlertDialog {

    public static interface Listener {
        public void onAttendeeSetCustomName(final String customName);
    }

    /**
     * Must be set before onCreate runs, since the edit box is prefilled from it; create is the
     * path that sets it.
     */
    private BundledAttendee mBundledAttendee = null;
    private Listener mListener = null;

    public ConfAttendeeCustomNameDialog(Context context) {
        super(context);
    }

    protected ConfAttendeeCustomNameDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ConfAttendeeCustomNameDialog(Context context, boolean cancelable,
                                           OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_dlg_edit_box);
        final TextView textLabel = (TextView) findViewById(R.id.dlg_label);
        final EditText textEditText = (EditText) findViewById(R.id.dlg_edit_text);
        final TextView btnLeft = (TextView) findViewById(R.id.btn_left);
        final TextView btnRight = (TextView) findViewById(R.id.btn_right);
        // The layout's label is hidden, leaving only the edit box and two buttons.
        textLabel.setVisibility(View.GONE);

        // Plain text, with each word capitalized as it is typed.
        textEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textEditText.setText(mBundledAttendee.getUIPrimaryIdentifier(getContext()));

        btnLeft.setText(getContext().getString(R.string.cancel));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnRight.setText(getContext().getString(R.string.ok));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read after dismiss, while the view still holds it. It is passed
                // exactly as entered, untrimmed and possibly empty.
                dismiss();
                if (mListener != null) {
                    mListener.onAttendeeSetCustomName(textEditText.getText().toString());
                }
            }
        });
    }

    public static ConfAttendeeCustomNameDialog create(final Context context,
                                                      final BundledAttendee bundledAttendee,
                                                      final Listener listener) {
        // Cancelable with no cancel listener, so back closes the dialog silently.
        final ConfAttendeeCustomNameDialog dialog =
                new ConfAttendeeCustomNameDialog(context, true, null);
        dialog.mBundledAttendee = bundledAttendee;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Allow the soft keyboard to show for the edit box
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
