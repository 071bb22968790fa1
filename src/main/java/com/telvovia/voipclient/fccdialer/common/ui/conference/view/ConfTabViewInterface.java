/*
 * Contract for conference tab views, letting a tab host attach itself and then push refreshes,
 * either of the full session and call state or the narrower duration and active-speaker updates.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.fccdialer.common.ui.conference.AttendeesController;

public interface ConfTabViewInterface {
    public void setTabHost(ConfTabHostInterface tabHost);
    public void refresh(String profileId, String accessToken, long sessionId, Conference conference, AttendeesController attendeesController, int callMuteState, int callHoldState);
    public void refreshDuration(long serverTimeShift);
    public void refreshActiveSpeakers();
}
