/*
 * Builds the per-attendee action menu for a conference and shows it through ConfAbsListDialog.
 * getActions checks the attendee's Q&A flags, its mute and hold state, whether it holds the given
 * sessionId, and whether any of its network identifiers already matches a device contact. It then
 * emits the matching Actions in a fixed order that ends with drop. The caller's Listener receives
 * one of the ACTION_ constants below.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.dialog;

import android.app.Dialog;
import android.content.Context;

import com.telvovia.voipclient.common.conference.BundledAttendee;
import com.telvovia.voipclient.common.utils.Contacts;
import com.telvovia.voipclient.fccdialer.common.R;

import java.util.ArrayList;

public class ConfAttendeesDialog extends ConfAbsListDialog {

    /**
     * Action ids reported to the Listener. They do not equal list positions, because rows are
     * added conditionally.
     */
    public static final int ACTION_ALLOW_TALK = 0;
    public static final int ACTION_DISALLOW_TALK = 1;
    public static final int ACTION_MUTE = 2;
    public static final int ACTION_UNMUTE = 3;
    public static final int ACTION_HOLD = 4;
    public static final int ACTION_UNHOLD = 5;
    public static final int ACTION_CUSTOM_NAME = 6;
    public static final int ACTION_ADD_TO_CONTACTS = 7;
    public static final int ACTION_DROP = 8;

    public ConfAttendeesDialog(Context context) {
        super(context);
    }

    protected ConfAttendeesDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ConfAttendeesDialog(Context context, boolean cancelable,
                                  OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The action array is built here, so the contact lookups and state checks run once and reflect
     * the moment the dialog is created.
     */
    public static Dialog create(final Context context, final BundledAttendee bundledAttendee,
                                final long sessionId, final int callMuteState, final int callHoldState,
                                final Listener listener) {
        return create(context, getActions(context, bundledAttendee, sessionId, callMuteState, callHoldState), listener);
    }

    private static Action[] getActions(final Context context, final BundledAttendee bundledAttendee,
                                       final long sessionId, final int callMuteState, final int callHoldState) {
        final ArrayList<Action> actionsList = new ArrayList<Action>();
        // At most one Q&A row is added: a talking attendee gets stop-talk, one that is only
        // requesting gets allow-talk, and all others get neither.
        if (bundledAttendee.isQaTalk()) {
            actionsList.add(new Action(ACTION_DISALLOW_TALK,
                    context.getString(R.string.conference_attendee_qa_stop_talk)));
        } else if (bundledAttendee.isQaRequest()) {
            actionsList.add(new Action(ACTION_ALLOW_TALK,
                    context.getString(R.string.conference_attendee_qa_talk)));
        }
        // The caller's call states count only when the attendee contains the local session;
        // otherwise the attendee's own flags decide alone. For example, an attendee that is not
        // muted but holds the session, with callMuteState 1, gets UNMUTE.
        if (bundledAttendee.findAttendeeIndexBySessionId(sessionId) != -1) {
            // A call state of 1 means the local call is muted / held
            if (bundledAttendee.isMuteActual() || callMuteState == 1) {
                actionsList.add(new Action(ACTION_UNMUTE,
                        context.getString(R.string.conference_attendee_unmute)));
            } else {
                actionsList.add(new Action(ACTION_MUTE,
                        context.getString(R.string.conference_attendee_mute)));
            }
            if (bundledAttendee.isHoldActual() || callHoldState == 1) {
                actionsList.add(new Action(ACTION_UNHOLD,
                        context.getString(R.string.conference_attendee_unhold)));
            } else {
                actionsList.add(new Action(ACTION_HOLD,
                        context.getString(R.string.conference_attendee_hold)));
            }
        } else {
            if (bundledAttendee.isMuteActual()) {
                actionsList.add(new Action(ACTION_UNMUTE,
                        context.getString(R.string.conference_attendee_unmute)));
            } else {
                actionsList.add(new Action(ACTION_MUTE,
                        context.getString(R.string.conference_attendee_mute)));
            }
            if (bundledAttendee.isHoldActual()) {
                actionsList.add(new Action(ACTION_UNHOLD,
                        context.getString(R.string.conference_attendee_unhold)));
            } else {
                actionsList.add(new Action(ACTION_HOLD,
                        context.getString(R.string.conference_attendee_hold)));
            }
        }
        // Renaming is offered only for attendees that do not contain the local session.
        if (bundledAttendee.findAttendeeIndexBySessionId(sessionId) == -1) {
            actionsList.add(new Action(ACTION_CUSTOM_NAME,
                    context.getString(R.string.conference_attendee_custom_name)));
        }
        // Add-to-contacts needs at least one identifier and no identifier matching any existing
        // contact. A null array, an empty array or any single match leaves the action off.
        boolean canAddToContacts = false;
        final String[] identifiers = bundledAttendee.extractNetworkIdentifiers(false);
        if (identifiers != null) {
            boolean hasAnyInList = false;
            for (final String identifier : identifiers) {
                final long[] ids = Contacts.getContactIdsByIdentifier(
                        context.getContentResolver(), identifier);
                if (ids != null && ids.length > 0) {
                    hasAnyInList = true;
                    // One match is enough to rule the action out, so the remaining lookups are
                    // skipped.
                    break;
                }
            }
            if (!hasAnyInList && identifiers.length > 0) {
                canAddToContacts = true;
            }
        }
        if (canAddToContacts) {
            actionsList.add(new Action(ACTION_ADD_TO_CONTACTS,
                    context.getString(R.string.conference_attendee_add_to_contacts)));
        }
        // Drop is always present and always last. For example, an attendee without the session,
        // not muted or held, with no Q&A flags and one unknown identifier, yields MUTE, HOLD,
        // CUSTOM_NAME, ADD_TO_CONTACTS, DROP.
        actionsList.add(new Action(ACTION_DROP,
                context.getString(R.string.conference_attendee_drop)));

        return actionsList.toArray(new Action[actionsList.size()]);
    }
}
