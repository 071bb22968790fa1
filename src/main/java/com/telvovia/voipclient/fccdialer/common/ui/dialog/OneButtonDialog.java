/*
 * Shows a message with a single button whose label and optional callback are set by a factory
 * before the dialog is shown. onCreate reads those fields to fill the layout, so they must be set
 * before the dialog is first created.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.voipclient.fccdialer.common.R;

public class OneButtonDialog extends android.app.AlertDialog {
    private String mText;
    private String mBtnText;
    /**
     * Optional callback. Null is allowed and only skips notification.
     */
    private Listener mListener;

    public OneButtonDialog(Context context) {
        super(context);
    }

    protected OneButtonDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected OneButtonDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fcc_dlg_one_button);
        final TextView txtMessabe = (TextView)this.findViewById(R.id.text_message);
        final TextView btn = (TextView)this.findViewById(R.id.btn);
        txtMessabe.setText(this.mText);
        btn.setText(this.mBtnText);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The listener runs before dismiss, and only for a button press; cancelling with
                // back never reaches it.
                if (OneButtonDialog.this.mListener != null) {
                    OneButtonDialog.this.mListener.onBtnClick();
                }
                OneButtonDialog.this.dismiss();
            }
        });
    }

    /**
     * Cancelable dialog with an OK button and no callback, for plain notices.
     */
    public static OneButtonDialog createSimpleNotificationDialog(final Context context, final String text) {
        final OneButtonDialog dialog = new OneButtonDialog(context, true, null);
        dialog.mText = text;
        dialog.mBtnText = context.getString(R.string.ok);
        dialog.mListener = null;
        return dialog;
    }

    /**
     * Lets the caller choose cancelability, label and callback.
     */
    public static OneButtonDialog create(final Context context, final boolean cancelable, final String text, final String btnText, final Listener listener) {
        final OneButtonDialog dialog = new OneButtonDialog(context, cancelable, null);
        dialog.mText = text;
        dialog.mBtnText = btnText;
        dialog.mListener = listener;
        return dialog;
    }

    public interface Listener
    {
        void onBtnClick();
    }
}
