/*
 * Confirmation-style dialog with a message and two labelled buttons, each reporting to its own
 * listener method before the dialog dismisses. The create factory stores text, labels and listener
 * in fields, and onCreate copies them into the layout, so they must be set before the dialog is
 * shown.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.voipclient.fccdialer.common.R;

public class TwoButtonsDialog extends android.app.AlertDialog {
    private String mText;
    private String mLeftBtnText;
    private String mRightBtnText;
    /**
     * Optional callback. With null, both buttons just dismiss.
     */
    private Listener mListener;

    public TwoButtonsDialog(Context context) {
        super(context);
    }

    protected TwoButtonsDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected TwoButtonsDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fcc_dlg_two_buttons);
        final TextView txtMessabe = (TextView)this.findViewById(R.id.text_message);
        final TextView btnLeft = (TextView)this.findViewById(R.id.btn_left);
        final TextView btnRight = (TextView)this.findViewById(R.id.btn_right);
        txtMessabe.setText(this.mText);
        btnLeft.setText(this.mLeftBtnText);
        btnRight.setText(this.mRightBtnText);
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The matching listener method runs first and dismiss comes after, so the callback
                // runs while the dialog is still showing.
                if (TwoButtonsDialog.this.mListener != null) {
                    TwoButtonsDialog.this.mListener.onLeftBtnClick();
                }
                TwoButtonsDialog.this.dismiss();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (TwoButtonsDialog.this.mListener != null) {
                    TwoButtonsDialog.this.mListener.onRightBtnClick();
                }
                TwoButtonsDialog.this.dismiss();
            }
        });
    }

    /**
     * Cancelable dialogs can also close through back or an outside touch, which calls neither
     * listener method because no cancel listener is passed.
     */
    public static TwoButtonsDialog create(final Context context, final boolean cancelable, final String text, final String leftBtnText, final String rightBtnText, final Listener listener) {
        final TwoButtonsDialog dialog = new TwoButtonsDialog(context, cancelable, null);
        dialog.mText = text;
        dialog.mLeftBtnText = leftBtnText;
        dialog.mRightBtnText = rightBtnText;
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * Exactly one of these methods is called per button press; cancelling calls neither.
     */
    public interface Listener
    {
        void onLeftBtnClick();
        void onRightBtnClick();
    }
}
