/*
 * Warns about extra charges with two buttons and a checkbox, and notifies an optional listener of
 * the choice. create stores the listener before the dialog is shown, and either button dismisses
 * the dialog.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvovia.voipclient.fccdialer.common.R;
import com.telvovia.voipclient.fccdialer.common.preferences.Preferences;

public class ExtraChargesDialog extends AlertDialog {
    public interface Listener {
        public void onLeftBtnClick();
        public void onRightBtnClick();
    }

    private Listener mListener;

    public ExtraChargesDialog(Context context) {
        super(context);
    }

    protected ExtraChargesDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ExtraChargesDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_dlg_extra_charges);

        final CheckBox chbCharges = (CheckBox) findViewById(R.id.checkbox);
        final TextView btnLeft = (TextView) findViewById(R.id.btn_left);
        final TextView btnRight = (TextView) findViewById(R.id.btn_right);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button only notifies and dismisses; the checkbox is ignored.
                if (null != mListener) {
                    mListener.onLeftBtnClick();
                }
                ExtraChargesDialog.this.dismiss();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // The stored value is the inverse of the checkbox, so checked means the dialog
                    // should not be shown again. It is written only when a listener exists, before
                    // the listener runs.
                    Preferences.setShowExtraChargesDlg(getContext(), !chbCharges.isChecked());
                    mListener.onRightBtnClick();
                }
                ExtraChargesDialog.this.dismiss();
            }
        });
    }

    /**
     * Builds a cancelable dialog with no cancel listener. With a null listener both buttons just
     * dismiss and no preference is saved.
     */
    public static ExtraChargesDialog create(Context context, Listener listener) {
        ExtraChargesDialog dlg = new ExtraChargesDialog(context, true, null);
        dlg.mListener = listener;
        return dlg;
    }

}
