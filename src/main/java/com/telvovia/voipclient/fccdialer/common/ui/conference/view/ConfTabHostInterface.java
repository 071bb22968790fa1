/*
 * Calls a conference tab view makes on its host: take the call off hold, unmute it, send real-time
 * messages and read the call profile.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.voipclient.common.conference.RtMessages;

public interface ConfTabHostInterface {

	public void unHoldCall();
	public void unMuteCall();
	public void sendRtMessage(RtMessages.AbsOutgoingRtMessage message);

	public CallProfile getCallProfile();
}
