/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK (an outside analytics
 * service, not rebuilt). It holds only the members FlurryTrackerImpl calls and records what it is
 * given, in memory, instead of sending it anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name and its parameters, empty when none were given. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = Collections.unmodifiableMap(new HashMap<>(params));
        }
    }

    public static volatile boolean captureUncaughtExceptions;
    public static volatile String versionName;
    public static volatile String apiKey;
    /** Sessions started and not yet ended. */
    public static volatile int openSessions;
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private FlurryAgent() {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static void logEvent(String eventId) {
        EVENTS.add(new Event(eventId, Collections.<String, String>emptyMap()));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        EVENTS.add(new Event(eventId, parameters));
    }
}
