/*
 * Adds voice and session event names to the base constants; each action string is its category
 * name, then "::", then the action text.
 */
package com.telvovia.voipclient.common.tracker;

@SuppressWarnings("UnusedDeclaration")
public class VoipClientTrackerEvents extends BaseTrackerEvents {
    public static final String CATEGORY_VOICE = "Voice";
    public static final String CATEGORY_SESSION = "Session";

    public static final String ACTION_VOICE_START_VOICE_CALL = CATEGORY_VOICE + "::Start voice call";
    public static final String ACTION_SESSION_OPEN = CATEGORY_SESSION + "::Open";
}
