/*
 * Shows a list of Action rows in an AlertDialog and reports the tapped row's action id to a
 * Listener. Subclasses build the Action array and pass it with a listener to create, which stores
 * both on a new cancelable dialog. onCreate sets the list layout, and onStart binds the array
 * through ActionsAdapter and installs the click handler. A tap dismisses the dialog before the
 * listener is told, and cancelling the dialog never reaches the listener.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.voipclient.fccdialer.common.R;

public class ConfAbsListDialog extends AlertDialog {

    /**
     * Immutable row model holding three values: the id sent to Listener, the visible name, and an
     * optional description that the adapter hides when it is null or empty.
     */
    protected static class Action {
        private final int mActionId;
        private final String mActionName;
        private final String mActionDescription;

        public Action(final int actionId, final String actionName) {
            this(actionId, actionName, null);
        }

        public Action(final int actionId, final String actionName, final String actionDescription) {
            mActionId = actionId;
            mActionName = actionName;
            mActionDescription = actionDescription;
        }
    }

    /**
     * Receives the actionId of the tapped row, not its list position.
     */
    public static interface Listener {
        public void onActionSelected(final int actionId);
    }

    /**
     * Set only by create; if it is left null, the adapter shows an empty list.
     */
    private Action[] mActions = null;
    private Listener mListener = null;

    public ConfAbsListDialog(final Context context) {
        super(context);
    }

    protected ConfAbsListDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected ConfAbsListDialog(final Context context, final boolean cancelable,
                                final OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_dlg_list);
    }

    /**
     * Binding happens here, after create has set mActions and mListener, so each start builds a
     * fresh adapter over the same array.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ActionsAdapter(getContext(), mActions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                // The dialog is dismissed before the callback. The position indexes mActions
                // directly because the adapter shows rows in array order, so tapping row 2 sends
                // mActions[2].mActionId.
                dismiss();
                if (mListener != null) {
                    mListener.onActionSelected(mActions[position].mActionId);
                }
            }
        });
    }

    public static ConfAbsListDialog create(final Context context, final Action[] actions,
                                           final Listener listener) {
        // Cancelable with no cancel listener, so back closes the dialog without any callback to
        // listener.
        final ConfAbsListDialog dialog = new ConfAbsListDialog(context, true, null);
        dialog.mActions = actions;
        dialog.mListener = listener;
        return dialog;
    }

    private static class ActionsAdapter extends BaseAdapter {

        private final Action[] mActions;
        private final LayoutInflater mInflater;

        public ActionsAdapter(final Context context, final Action[] actions) {
            mActions = actions;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null array counts as zero rows rather than failing.
            return mActions != null ? mActions.length : 0;
        }

        @Override
        public Object getItem(final int position) {
            return mActions != null ? mActions[position] : null;
        }

        @Override
        public long getItemId(final int position) {
            // Item ids are plain positions; the action id lives in the Action itself.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused and a row is inflated only when none is offered. Every
            // field is reset below, so stale text never carries over.
            if (view == null) {
                view = mInflater.inflate(R.layout.conf_menu_item, parent, false);
            }
            final Action action = (Action) getItem(position);
            final TextView textAction = (TextView) view.findViewById(R.id.text_action);
            final TextView textDescription = (TextView) view.findViewById(R.id.text_description);
            textAction.setText(action.mActionName);
            textDescription.setText(action.mActionDescription);
            // Rows without a description collapse to the name alone. Visibility is set both ways
            // because a recycled row may have had its description shown.
            textDescription.setVisibility(TextUtils.isEmpty(action.mActionDescription) ? View.GONE
                    : View.VISIBLE);
            return view;
        }
    }
}
