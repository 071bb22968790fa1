/*
 * Offers the ways to leave a conference as a ConfAbsListDialog, each row with a name and a
 * description, and reports the chosen ACTION_ constant to the Listener. The switch option comes
 * first and appears only when isInVoiceCall is true. Dropping the conference and dropping the call
 * always follow, in that order.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.dialog;

import android.app.Dialog;
import android.content.Context;

import com.telvovia.voipclient.fccdialer.common.R;

import java.util.ArrayList;

public class ConfLeaveDialog extends ConfAbsListDialog {

    /**
     * These are ids, not positions: with isInVoiceCall true, ACTION_SWITCH (2) sits at row 0 and
     * ACTION_DROP_CALL (1) at row 2.
     */
    public static final int ACTION_DROP_CONFERNCE = 0;
    public static final int ACTION_DROP_CALL = 1;
    public static final int ACTION_SWITCH = 2;

    public ConfLeaveDialog(Context context) {
        super(context);
    }

    protected ConfLeaveDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ConfLeaveDialog(Context context, boolean cancelable,
                              OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static Dialog create(final Context context, final Listener listener,
                                final boolean isInVoiceCall) {
        // The actions are fixed at creation, so a later change in isInVoiceCall needs a new
        // dialog.
        return create(context, getActions(context, isInVoiceCall), listener);
    }

    private static Action[] getActions(final Context context, final boolean isInVoiceCall) {
        final ArrayList<Action> actionsList = new ArrayList<Action>();
        if (isInVoiceCall) {
            actionsList.add(new Action(ACTION_SWITCH,
                    context.getString(R.string.conference_action_switch_to_voice),
                    context.getString(R.string.conference_action_switch_to_voice_description)));
        }
        actionsList.add(new Action(ACTION_DROP_CONFERNCE,
                context.getString(R.string.conference_action_drop_conference),
                context.getString(R.string.conference_action_drop_conference_description)));
        actionsList.add(new Action(ACTION_DROP_CALL,
                context.getString(R.string.conference_action_drop_call),
                context.getString(R.string.conference_action_drop_call_description)));

        return actionsList.toArray(new Action[actionsList.size()]);
    }
}
