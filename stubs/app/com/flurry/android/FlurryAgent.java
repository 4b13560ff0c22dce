// Stand-in for the Flurry Analytics SDK's FlurryAgent (an analytics service): sessions and events are printed
// to standard output and kept in lists, so runs and tests can see them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /** Logged event names and, at the same index, their parameters. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Map<String, String>> eventParameters = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** "start" or "end" for each session call, in order. */
    public static final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());

    public static void onStartSession(Context context, String apiKey) {
        sessions.add("start");
        System.out.println("Flurry: session started (" + context.getClass().getSimpleName() + ")");
    }

    public static void onEndSession(Context context) {
        sessions.add("end");
        System.out.println("Flurry: session ended (" + context.getClass().getSimpleName() + ")");
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        events.add(eventId);
        eventParameters.add(parameters);
        System.out.println("Flurry event: " + eventId + " " + parameters);
    }
}
