/*
 * Subclass of BundledAttendees whose constructor takes a Context, ignores it and adds no behavior.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference;

import android.content.Context;

import com.telvovia.voipclient.common.conference.BundledAttendees;

public class AttendeesController extends BundledAttendees {

    public AttendeesController(final Context context) {
    }
}
