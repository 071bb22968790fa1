/*
 * Asks for one line of text in a dialog with Cancel and OK buttons. create stores the optional
 * message, initial text, input type and listener; onCreate applies them to the inflated views and
 * wires the buttons. onStart then clears window flags so the keyboard can appear. Both buttons
 * hide the soft keyboard and dismiss, and only OK hands the entered text to the listener.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.voipclient.common.utils.KeyboardUtils;
import com.telvovia.voipclient.fccdialer.common.R;

public class EditBoxOkCancelDialog extends AlertDialog {
    public interface Listener {
        public void onEditBoxOkCancelDialogTextSet(String text);
    }

    private String mMessage = null;
    private String mInitialText = null;
    /**
     * Plain text is the default when create is not used; create always overwrites it.
     */
    private int mTextInputType = InputType.TYPE_CLASS_TEXT;
    private Listener mListener = null;

    public EditBoxOkCancelDialog(Context context) {
        super(context);
    }

    protected EditBoxOkCancelDialog(Context context, int theme) {
        super(context, theme);
    }

    protected EditBoxOkCancelDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_dlg_edit_box);

        final TextView textLabel = (TextView) findViewById(R.id.dlg_label);
        final EditText textEditText = (EditText) findViewById(R.id.dlg_edit_text);
        final TextView btnLeft = (TextView) findViewById(R.id.btn_left);
        final TextView btnRight = (TextView) findViewById(R.id.btn_right);

        // A null or empty message hides the label entirely instead of leaving a blank line.
        if (!TextUtils.isEmpty(mMessage)) {
            textLabel.setText(mMessage);
            textLabel.setVisibility(View.VISIBLE);
        } else {
            textLabel.setVisibility(View.GONE);
        }

        // The input type is set before the text so the initial value is shown under the requested
        // type.
        textEditText.setInputType(mTextInputType);
        textEditText.setText(mInitialText);

        btnLeft.setText(getContext().getString(R.string.cancel));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden while the decor view is still attached, before the dialog
                // is dismissed.
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                EditBoxOkCancelDialog.this.dismiss();
            }
        });

        btnRight.setText(getContext().getString(R.string.ok));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(getWindow().getDecorView());
                // Dismissal comes before the callback; the EditText still holds its text, so the
                // listener receives the edited value, which may be an empty string.
                EditBoxOkCancelDialog.this.dismiss();
                if (mListener != null) {
                    mListener.onEditBoxOkCancelDialogTextSet(textEditText.getText().toString());
                }
            }
        });
    }

    public static EditBoxOkCancelDialog create(Context context, String message, String initialText, int textInputType, Listener listener) {
        EditBoxOkCancelDialog dlg = new EditBoxOkCancelDialog(context, true, null);
        dlg.mMessage = message;
        dlg.mInitialText = initialText;
        dlg.mTextInputType = textInputType;
        dlg.mListener = listener;
        return dlg;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AlertDialog windows can carry these flags, which stop the soft keyboard from appearing
        // for the edit box; clearing them on every start lets the EditText take input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
