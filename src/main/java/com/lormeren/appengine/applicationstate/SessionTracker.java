/*
 * Tracks app sessions from the activate and background lifecycle events, storing times in seconds.
 * Each activation either extends the current session or starts a new one. A new session starts
 * after more than a minute away, or once after an app update; it moves the old session into the
 * previous-session fields and the duration history. Backgrounding records the end time, and every
 * change posts a values-updated event. getValuesAsMap exports the state under the same keys that
 * the JSON constructor reads back.
 */
package com.lormeren.appengine.applicationstate;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionTracker implements IEventObserver, ITracker {

    /**
     * Session timeout in minutes; onActivate multiplies it by 60 to compare it with seconds.
     */
    private static final Long SESSION_DURATION = 1l;

    private final Logger logger = Logger.getLogger("AppEngine", this.getClass().getName());

    private String name;

    /**
     * Whether the current app update has already started a session. It lives only in memory, so
     * each new instance starts with false.
     */
    private Boolean appUpdateTracked;

    private Long sessionDuration;

    // Current session variables
    private Integer numberOfSessions;
    private Integer numberOfSessionsSinceLastUpdate;
    private Long sessionStartDate;
    private Long sessionEndDate;
    private Long previousSessionStartDate;
    private Long previousSessionEndDate;
    private Long previousSessionDuration;
    /**
     * Gets one entry per new session, holding the duration of the session it replaced, so the
     * first entry is 0 from the initial empty session.
     */
    private List<Long> sessionDurationHistory;
    private Long timeIntervalBetweenCurrentAndPreviousSession;

    /**
     * Integer mean of sessionDurationHistory, recomputed in createNewSession.
     */
    private Long averageSessionDuration;

    /**
     * Subscribes to lifecycle events during construction, so every instance receives them.
     */
    private void init() {
        this.name = "session";
        this.sessionDurationHistory = new ArrayList<>();
        this.appUpdateTracked = false;
        registerObservers();
        this.numberOfSessions = 0;
        this.numberOfSessionsSinceLastUpdate = 0;
        this.averageSessionDuration = this.timeIntervalBetweenCurrentAndPreviousSession =
                this.previousSessionDuration = this.previousSessionEndDate =
                        this.previousSessionStartDate = this.sessionEndDate =
                                this.sessionStartDate = this.sessionDuration = 0L;
    }

    public SessionTracker() {
        init();
    }

    /**
     * this() runs init first, so name is already "session" when the nested object is looked up.
     * Zero or missing values keep init's defaults. averageSessionDuration is not read, so it stays
     * 0 until the next new session.
     */
    public SessionTracker(JSONObject jsonSession) {
        this();
        JSONObject sessions = jsonSession.optJSONObject(this.name);
        if (sessions != null) {

            if (sessions.optInt("numberOfSessions") != 0)
                this.numberOfSessions =  sessions.optInt("numberOfSessions");
            if (sessions.optInt("numberOfSessionsSinceLastUpdate") != 0)
                this.numberOfSessionsSinceLastUpdate =  sessions.optInt("numberOfSessionsSinceLastUpdate");
            if (sessions.optLong("sessionStartDate") != 0)
                this.sessionStartDate = sessions.optLong("sessionStartDate");
            if (sessions.optLong("sessionEndDate") != 0)
                this.sessionEndDate = sessions.optLong("sessionEndDate");
            if (sessions.optLong("previousSessionStartDate") != 0)
                this.previousSessionStartDate = sessions.optLong("previousSessionStartDate");
            if (sessions.optLong("previousSessionEndDate") != 0)
                this.previousSessionEndDate = sessions.optLong("previousSessionEndDate");
            if (sessions.optLong("previousSessionDuration") != 0)
                this.previousSessionDuration = sessions.optLong("previousSessionDuration");
            if (sessions.optJSONArray("sessionDurationHistory") != null) {
                JSONArray durationHistory = sessions.optJSONArray("sessionDurationHistory");
                for (int i = 0; i < durationHistory.length(); i++) {
                    this.sessionDurationHistory.add(durationHistory.optLong(i));
                }
            }
            if (sessions.optLong("timeIntervalBetweenCurrentAndPreviousSession") != 0)
                this.timeIntervalBetweenCurrentAndPreviousSession = sessions.optLong("timeIntervalBetweenCurrentAndPreviousSession");
        }
    }

    /**
     * Sets sessionEndDate to the current time as a side effect before returning the session
     * length.
     */
    public Long getSessionDuration() {
        this.sessionDuration = sessionDuration();
        return sessionDuration;
    }

    public String getName() {
        return name;
    }

    /**
     * The counts are widened to long. The average is not exported.
     */
    public Map<String, Object> getValuesAsMap() {
        Map<String, Object> tracking = new HashMap<>();
        tracking.put("numberOfSessions", (long) numberOfSessions);
        tracking.put("numberOfSessionsSinceLastUpdate", (long) numberOfSessionsSinceLastUpdate);
        tracking.put("sessionStartDate", sessionStartDate);
        tracking.put("sessionEndDate", sessionEndDate);
        tracking.put("previousSessionStartDate", previousSessionStartDate);
        tracking.put("previousSessionEndDate", previousSessionEndDate);
        tracking.put("previousSessionDuration", previousSessionDuration);
        tracking.put("sessionDurationHistory", sessionDurationHistory.toArray());
        tracking.put("timeIntervalBetweenCurrentAndPreviousSession", timeIntervalBetweenCurrentAndPreviousSession);
        return tracking;
    }

    private void registerObservers() {
        EventDispatcher.getInstance().addObserver("AppLifecycleEvent_ApplicationDidBecomeActive", this);
        EventDispatcher.getInstance().addObserver("AppLifecycleEvent_ApplicationDidEnterBackground", this);
    }

    @Override
    public void notifyEvent(Event event) {
        if (event.getType().equals("AppLifecycleEvent_ApplicationDidBecomeActive")) {
            onActivate();
        } else if (event.getType().equals("AppLifecycleEvent_ApplicationDidEnterBackground")) {
            onDeactivate();
        }
    }

    /**
     * With sessionEndDate 1000, activating at 1030 gives a difference of 30, which extends the
     * session. Activating at 1100 gives 100, which is over 60 and starts a new session.
     */
    private void onActivate() {
        Long currentStartDate = DateUtils.getTimeInSeconds();
        Long difference = currentStartDate - this.sessionEndDate;
        Boolean appUpdated = ApplicationState.instance().getVersions().getAppWasUpdated();

        //Reset session number if app has been updated
        if (appUpdated && !appUpdateTracked) {
            this.numberOfSessionsSinceLastUpdate = 0;
        }

        // A zero start date means no session has been recorded, whether fresh or restored from
        // JSON.
        if (this.sessionStartDate.longValue() == 0l) {
            //App is launched for the first time
            this.appUpdateTracked = true;
            createNewSession(currentStartDate);

        } else if (difference > SESSION_DURATION * 60l) {
            //New session occurrence; it also counts as the one new session of an update
            this.appUpdateTracked = this.appUpdateTracked || appUpdated;
            createNewSession(currentStartDate);

        } else if (difference <= SESSION_DURATION * 60l && appUpdated && !appUpdateTracked) {
            //App has been updated and session is not expired: start a new session once per update
            this.appUpdateTracked = true;
            createNewSession(currentStartDate);

        } else {
            //Extend the current session
            this.sessionEndDate = currentStartDate;
        }

        EventDispatcher.getInstance().postEvent("TrackerEvent_ValuesUpdated", this);
    }

    private void onDeactivate() {
        // Only the end time moves; the next activation measures the time away from this value.
        this.sessionEndDate = DateUtils.getTimeInSeconds();
        EventDispatcher.getInstance().postEvent("TrackerEvent_ValuesUpdated", this);
    }

    /**
     * Moves the current session into the previous-session fields and starts a zero-length session
     * at startDate. The interval is set only when a previous end time exists. The average uses
     * integer division: durations 0, 30 and 45 give 25.
     */
    private void createNewSession(Long startDate) {
        this.previousSessionDuration = this.sessionEndDate - this.sessionStartDate;
        this.previousSessionStartDate = this.sessionStartDate;
        this.previousSessionEndDate = sessionEndDate;
        this.sessionStartDate = startDate;
        this.sessionEndDate = startDate;
        this.sessionDurationHistory.add(this.previousSessionDuration);
        if (previousSessionEndDate != 0l) {
            this.timeIntervalBetweenCurrentAndPreviousSession = this.sessionStartDate - previousSessionEndDate;
        }
        Long average = 0l;
        for (Long duration : sessionDurationHistory) {
            average += duration;
        }
        if (this.sessionDurationHistory.size() > 0) {
            average /= this.sessionDurationHistory.size();
        }
        this.averageSessionDuration = average;
        this.numberOfSessions++;
        this.numberOfSessionsSinceLastUpdate++;
    }

    /**
     * Treats the current time as the session end, so the result is the elapsed time since the
     * session started.
     */
    private Long sessionDuration() {
        this.sessionEndDate = DateUtils.getTimeInSeconds();
        return this.sessionEndDate - this.sessionStartDate;
    }
}
