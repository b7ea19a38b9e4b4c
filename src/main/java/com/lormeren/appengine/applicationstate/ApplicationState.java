/*
 * Singleton holding the version, usage and session trackers, built from the saved application
 * state. It listens for TrackerEvent_ValuesUpdated and, on each one, rewrites the whole state file
 * from all three trackers, each under its own name. Creating it through instance() is what starts
 * this saving.
 */
package com.lormeren.appengine.applicationstate;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.utils.FileManager;

import org.json.JSONObject;

/**
 * Owns the usage, session and version trackers: restores them from the application state file and
 * saves all three each time one of them reports new values.
 */
public class ApplicationState implements IEventObserver {

    private static ApplicationState instance;

    private final VersionTracker versions;
    private final UsageTracker usage;
    private final SessionTracker session;

    private ApplicationState() {
        JSONObject state = FileManager.readApplicationStateFile();
        versions = new VersionTracker(state);
        usage = new UsageTracker(state);
        // With no saved state, the session tracker starts from its no-argument constructor, while
        // versions and usage receive the null state as it is.
        session = state == null ? new SessionTracker() : new SessionTracker(state);
        EventDispatcher.getInstance().addObserver("TrackerEvent_ValuesUpdated", this);
    }

    public static synchronized ApplicationState instance() {
        if (instance == null) {
            instance = new ApplicationState();
        }
        return instance;
    }

    public VersionTracker getVersions() {
        return versions;
    }

    @Override
    public synchronized void notifyEvent(Event event) {
        JSONObject state = new JSONObject();
        try {
            for (ITracker tracker : new ITracker[]{usage, session, versions}) {
                state.put(tracker.getName(), new JSONObject(tracker.getValuesAsMap()));
            }
        } catch (org.json.JSONException e) {
            // If any tracker's values fail to become JSON, nothing is written for this event and
            // the previous file stays.
            return;
        }
        FileManager.saveApplicationStateFile(state);
    }
}
