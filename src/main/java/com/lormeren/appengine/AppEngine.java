/*
 * Single entry point of the SDK. init stores the Application, registers this object for activity
 * lifecycle callbacks, creates the privacy flow controller, remote attributes and remote config,
 * and builds an Orchestrator holding the SmartAds and analytics broker plugins. The first activity
 * to resume starts the privacy flow with this object as its listener. onFlowFinished then sets the
 * orchestrator up once, on the UI thread. A count of started activities turns the first start into
 * applicationDidBecomeActive and the last stop into applicationDidEnterBackground. Until init has
 * run, orchestrator is null, so executeTrigger and getAppConfiguration cannot work.
 */
package com.lormeren.appengine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lormeren.analyticsbroker.AnalyticsBrokerPlugin;
import com.lormeren.appengine.applicationstate.ApplicationState;
import com.lormeren.appengine.configuration.AppConfiguration;
import com.lormeren.appengine.configuration.RemoteAttributes;
import com.lormeren.appengine.firebaseremoteconfig.FirebaseRemoteConfig;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.installid.ManagerInstallId;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.plugins.RegisteredPlugins;
import com.lormeren.appengine.privacymanager.IPrivacyFlowControllerListener;
import com.lormeren.appengine.privacymanager.PrivacyFlowController;
import com.lormeren.appengine.privacymanager.PrivacyManager;
import com.lormeren.appengine.utils.ExtensionsKt;
import com.lormeren.smartads.SmartAdsPlugin;

import java.util.Map;

import kotlin.Unit;

/**
 * The start of the SDK. The host hands it its Application with init; it then tracks the
 * activities, runs the privacy flow on the first one that resumes and sets the plugins up once
 * that flow has finished. The host runs triggers with executeTrigger and listens to the events on
 * EventDispatcher.
 */
public class AppEngine implements Application.ActivityLifecycleCallbacks, IPrivacyFlowControllerListener {

    /**
     * init moves initStatus to INITIALIZING; any later value arrives only through setInitStatus.
     */
    public enum InitializationStatus {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * Created lazily by the synchronized instance(), so two threads cannot end up with two
     * engines.
     */
    private static AppEngine instance;

    private final Logger logger = Logger.getLogger("AppEngine", getClass().getName());
    private Application application;
    private Activity currentActivity;
    /**
     * Counts activities between onStart and onStop. With the game started (1) and an SDK activity
     * opened on top (2), the game's stop brings it back to 1, so opening that activity does not
     * send the app to the background.
     */
    private int startedActivities;
    private InitializationStatus initStatus = InitializationStatus.NOT_INITIALIZED;
    private boolean privacyFlowStarted;
    private boolean pluginsSetUp;
    private Orchestrator orchestrator;
    private PrivacyFlowController privacyFlowController;
    private RemoteAttributes remoteAttributes;
    private FirebaseRemoteConfig firebaseRemoteConfig;
    private String advertisingId;

    public static synchronized AppEngine instance() {
        if (instance == null) {
            instance = new AppEngine();
        }
        return instance;
    }

    /**
     * Starts the SDK. Call it once, before the game's first activity resumes.
     */
    public void init(Application application) {
        // A non-null application is what marks an earlier init; a second call only logs a warning.
        if (this.application != null) {
            logger.warn("AppEngine already initialized");
            return;
        }
        this.application = application;
        initStatus = InitializationStatus.INITIALIZING;
        // Registration has to happen before the game's first activity starts and resumes, since
        // the start count and the privacy flow rely on seeing those callbacks.
        application.registerActivityLifecycleCallbacks(this);

        logger.info("Starting AppEngine %s for '%s'", ApplicationInfo.getInstance().getAppEngineVersion(),
                ApplicationInfo.getInstance().getAppIdentifier());
        // The result is dropped: the call only creates the singleton, which reads the saved state
        // file and starts saving on each tracker update.
        ApplicationState.instance();
        PrivacyManager.INSTANCE.getCurrentConfig();
        privacyFlowController = new PrivacyFlowController();
        remoteAttributes = new RemoteAttributes();
        firebaseRemoteConfig = new FirebaseRemoteConfig();
        firebaseRemoteConfig.init();

        orchestrator = new Orchestrator();
        // The plugins are only registered here; orchestrator.setup runs later, from
        // onFlowFinished.
        orchestrator.setRegisteredPlugins(new RegisteredPlugins(new SmartAdsPlugin(), new AnalyticsBrokerPlugin()));
    }

    /**
     * Runs a trigger on the main thread: the internal trigger first, then the plugins mapped to it.
     */
    public void executeTrigger(final String name, final Map<String, Object> data) {
        // The internal trigger runs before the plugins mapped to the same name. The lambda returns
        // Unit.INSTANCE because the Kotlin function type expects a Unit result.
        ExtensionsKt.runOnUIThread(this, () -> {
            orchestrator.executeInternalTrigger(name, data);
            orchestrator.executeTrigger(name, data);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onFlowFinished() {
        ExtensionsKt.runOnUIThread(this, () -> {
            // The flag makes a second finish of the privacy flow a no-op, so the plugins are set
            // up once.
            if (!pluginsSetUp) {
                pluginsSetUp = true;
                logger.debug("Privacy flow finished, setting the plugins up");
                orchestrator.setup();
            }
            return Unit.INSTANCE;
        });
    }

    public Application getApplication() {
        return application;
    }

    public Context getApplicationContext() {
        return application == null ? null : application.getApplicationContext();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The install id is cached after the first non-null answer; a null answer is asked for again
     * on the next call.
     */
    public synchronized String getAdvertisingId() {
        if (advertisingId == null) {
            advertisingId = ManagerInstallId.INSTANCE.getInstallId();
        }
        return advertisingId;
    }

    public PrivacyFlowController getPrivacyFlowController() {
        return privacyFlowController;
    }

    public RemoteAttributes getRemoteAttributes() {
        return remoteAttributes;
    }

    public AppConfiguration getAppConfiguration() {
        return orchestrator.getAppConfiguration();
    }

    /**
     * Only runtime exceptions from the remote config are turned into a logged warning and a null
     * result.
     */
    public String getStringRemoteConfig(String key) {
        try {
            return firebaseRemoteConfig.getStringRemoteConfig(key);
        } catch (RuntimeException e) {
            logger.warn("Remote config value '%s' not available: %s", key, e.getMessage());
            return null;
        }
    }

    public void setInitStatus(InitializationStatus initStatus) {
        this.initStatus = initStatus;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // The transition from 0 to 1 started activities is when the app becomes active.
        if (startedActivities == 1) {
            orchestrator.applicationDidBecomeActive(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Holds the last resumed activity. Pausing does not clear it; only destroying that same
        // activity does.
        currentActivity = activity;
        // Runs once per process, on whichever activity resumes first, which is handed to the flow
        // as its screen.
        if (!privacyFlowStarted) {
            privacyFlowStarted = true;
            privacyFlowController.runPrivacyFlow(ApplicationInfo.getInstance().getAppIdentifier(),
                    getAdvertisingId(), this, activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // The transition from 1 to 0 is when the app enters the background.
        if (startedActivities == 0) {
            orchestrator.applicationDidEnterBackground(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
