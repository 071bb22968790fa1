/*
 * Tab view contract extended with selecting an attendee by session id.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

public interface ConfTabAttendeesViewInterface extends ConfTabViewInterface {

	public void selectAttendeeBySessionId(long sessionId);
}
