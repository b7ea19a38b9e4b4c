/*
 * Connects the app's trigger and event system to an ad manager. setup reads plugin attributes into
 * a map from trigger to placements and into static ad settings, and act routes each trigger by its
 * name. A SmartAds_Initialize trigger creates the AdTypeManager, whose listener builds the map
 * from placement to ad type and marks the plugin initialized; until then every other trigger is
 * dropped. Placement triggers resolve each mapped placement's ad type and pass it to a banner,
 * interstitial, rewarded or native handler. Lifecycle callbacks track the current activity and
 * pause or resume the manager.
 */
package com.lormeren.smartads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.applovin.sdk.AppLovinSdk;
import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.configuration.AppConfiguration;
import com.lormeren.appengine.configuration.PluginConfigurationDumper;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.http.Reachability;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.plugins.IPlugin;
import com.lormeren.appengine.plugins.PluginConfiguration;
import com.lormeren.appengine.plugins.PluginExecutionResult;
import com.lormeren.appengine.plugins.Version;
import com.lormeren.appengine.triggers.Trigger;
import com.lormeren.appengine.utils.JSONUtils;
import com.lormeren.smartads.adtype.AdTypeManager;
import com.lormeren.smartads.adtype.AdTypeManagerListener;
import com.lormeren.smartads.entity.AdTypeModel;
import com.lormeren.smartads.networkAd.NetworkAdProviderManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmartAdsPlugin implements IPlugin, Application.ActivityLifecycleCallbacks, IEventObserver {

  private Logger logger = Logger.getLogger("SmartAds", getClass().getSimpleName());

  /**
   * Lifecycle of the plugin. actInitialize moves it to INITIALIZING, the manager listener moves it
   * to INITIALIZED, and SmartAds_Destroy returns it to INITIAL. act uses it to decide which
   * triggers to accept.
   */
  private enum InitStatus {

    INITIAL,
    INITIALIZING,
    INITIALIZED
  };

  /**
   * Set by onActivityResumed and applicationDidBecomeActive. act ignores every trigger while it is
   * null, and the UI-thread handlers post through it.
   */
  private Activity currentActivity;
  private AdTypeManager adTypeManager;

  private Date initDate;
  private PluginConfiguration pluginConfiguration;
  private String amazonAppId = "";
  private SmartStandardPosition standardBannerDefaultPosition = null;

  private boolean initializedBeforeRemoteConfig;
  private InitStatus initStatus;
  /**
   * Rebuilt from the manager's placement lists each time onManagerInitialized runs. Before that it
   * is empty, so every placement lookup fails.
   */
  private Map<String, AdTypeModel> placementTypeMap; // (placement, ad type)
  /**
   * Each value is raw JSON text, either an array of placement objects or a single object, and act
   * parses it on every trigger.
   */
  private Map<String, String> triggerMap; // (trigger, mapped placements)

  /**
   * Only read when actInitialize calls initialize. Changing it later has no effect until the next
   * initialization.
   */
  private boolean forceOnboardConfig;

  public SmartAdsPlugin() {
    this(false);
  }

  /**
   * Registers for activity callbacks on the AppEngine application, so that application must
   * already exist. A null Boolean throws NullPointerException when it is unboxed into the field.
   */
  public SmartAdsPlugin(Boolean forceOnboard){
    AppEngine.instance().getApplication().registerActivityLifecycleCallbacks(this);
    initStatus = InitStatus.INITIAL;
    placementTypeMap = new HashMap<String, AdTypeModel>();
    triggerMap = new HashMap<String, String>();

    this.forceOnboardConfig = forceOnboard;
    // Stays true in all the shown code. setup passes it to configForPlugin when it selects this
    // plugin's configuration.
    initializedBeforeRemoteConfig = true;
    EventDispatcher.getInstance().addObserver("PrivacyEvent_ConsentChanged", this);
    EventDispatcher.getInstance().addObserver("ShowMediationDebugger", this);
  }

  public void setForceOnboardConfig(boolean forceOnboardConfig) {
    this.forceOnboardConfig = forceOnboardConfig;
  }

  @Override
  public Version getVersion() {
    String versionName = "7.2.3-RC08".replace("-SNAPSHOT", "").replace("[\u02c60-9]+","");

    // The version name is "7.2.3-RC08", and its first five characters give "7.2.3". A name shorter
    // than five characters would make substring throw.
    return new Version(versionName.substring(0, 5));
  }

  @Override
  public String getBuildNumber() {
    return String.valueOf(70020003);
  }

  @Override
  public String getName() {
    return "SmartAds";
  }

  @Override
  public String getIdentifier() {
    return "smartads";
  }

  @Override
  public int getInitializationPriority() {
    return 10000;
  }

  @Override
  public boolean isInitializedBeforeRemoteConfig() {
    return initializedBeforeRemoteConfig;
  }

  @Override
  public void setup(AppConfiguration appConfiguration) {

    // Fails fast, because every attribute read below dereferences the configuration.
    if (appConfiguration == null) {
      throw new IllegalStateException("Cannot setup a plugin without an app configuration object. Check if the config json file exists and its syntax.");
    }

    logger.verbose("SmartAds Version: 7.2.3-RC08");
    this.pluginConfiguration = appConfiguration.configForPlugin(getIdentifier(), this.initializedBeforeRemoteConfig);
    logger.debug("Plugin configuration: %s", PluginConfigurationDumper.dump(this.pluginConfiguration));
    logger.debug("Plugin attributes: %s", JSONUtils.asJsonString("pluginAttributes", this.pluginConfiguration.getAttributes()));

    try {
      // The trigger map is stored as a JSON string inside the attributes; without one it is empty.
      // A JSONException here skips every attribute below, and triggerMap keeps its earlier value.
      JSONObject attrs = new JSONObject(java.util.Objects.toString(pluginConfiguration.getAttributes().get("triggerPlacementMap"), "{}"));
      triggerMap = JSONUtils.fromJsonToMap(attrs);
      // Converts all plugin attributes to a string map so that the checks below can test presence
      // and emptiness.
      Map<String, String> pluginAttrs = JSONUtils.fromJsonToMap(new JSONObject(pluginConfiguration.getAttributes()));

      // A missing or empty id leaves any earlier Amazon id in the AdTypeManager companion
      // unchanged. actInitialize later reads that companion value to decide whether to start
      // Amazon.
      if (pluginAttrs.containsKey("AmazonApplicationId") && pluginAttrs.get("AmazonApplicationId") != null && !pluginAttrs.get("AmazonApplicationId").isEmpty()) {
        amazonAppId = pluginAttrs.get("AmazonApplicationId");
        AdTypeManager.Companion.setAmazonAppId(amazonAppId);
      }

      if (pluginAttrs.get("standardBannerDefaultPosition") != null && !pluginAttrs.get("standardBannerDefaultPosition").isEmpty()) {
        // The value must match a constant name exactly. An unknown name yields null, so banners
        // then keep only the position from their placement entry.
        standardBannerDefaultPosition = stringToBannerPosition(pluginAttrs.get("standardBannerDefaultPosition"));
      }

      if(pluginAttrs.containsKey("AdaptiveBanners") && pluginAttrs.get("AdaptiveBanners") != null) {
        // parseBoolean is true only for "true" in any letter case, so "1" or "yes" turns adaptive
        // banners off. Adaptive banners default to on when the attribute is absent.
        AdTypeManager.Companion.setAdaptiveBanners(Boolean.parseBoolean(pluginAttrs.get("AdaptiveBanners")));
      } else {
        AdTypeManager.Companion.setAdaptiveBanners(true);
      }
      if (pluginAttrs.containsKey("FIREBASE_AD_IMPRESSION") && pluginAttrs.get("FIREBASE_AD_IMPRESSION") != null) {
        // Defaults to off when the attribute is absent. Like the banner flag, any value other than
        // "true" also turns it off.
        AdTypeManager.Companion.setFIREBASE_AD_IMPRESSION(Boolean.parseBoolean(pluginAttrs.get("FIREBASE_AD_IMPRESSION")));
      } else {
        AdTypeManager.Companion.setFIREBASE_AD_IMPRESSION(false);
      }

    } catch (JSONException e) {
      logger.debug("Plugin configuration json bad format.");
    }
  }

  @Override
  public ArrayList<Trigger> getDefaultTriggers() {

    // These four triggers are handled by name in act. Every other trigger goes through triggerMap.
    final ArrayList<Trigger> triggers = new ArrayList<>(0);

    triggers.add(new Trigger("SmartAds_Initialize"));
    triggers.add(new Trigger("SmartAds_Destroy"));
    triggers.add(new Trigger("CheckRewardedVideoAvailability"));
    triggers.add(new Trigger("CheckNativeAdAvailability"));

    return triggers;
  }

  @Override
  public PluginExecutionResult act(Trigger trigger, Map<String, Object> data) {
    JSONArray placementsArray;
    try {

      // The guards run in order. With no activity nothing runs. While initializing, every trigger
      // is dropped. Before initialization, only SmartAds_Initialize passes. After initialization,
      // a repeated SmartAds_Initialize is dropped.
      if (currentActivity == null) {
        logger.warn("act - SmartAds plugin needs the Activity reference. Trigger '%s' was ignored.", trigger.getName());
        return PluginExecutionResult.ExecutionFinished;
      }

      if (initStatus == InitStatus.INITIALIZING) {
        logger.warn("act - SmartAds is initializing. Trigger '%s' was ignored.", trigger.getName());
        return PluginExecutionResult.ExecutionFinished;
      }

      if (initStatus == InitStatus.INITIAL && !"SmartAds_Initialize".equalsIgnoreCase(trigger.getName())) {
        logger.warn("act - SmartAds initialization was not requested. Trigger '%s' was ignored.", trigger.getName());
        return PluginExecutionResult.ExecutionFinished;
      }

      if (initStatus == InitStatus.INITIALIZED && "SmartAds_Initialize".equalsIgnoreCase(trigger.getName())) {
        logger.warn("act - SmartAds is already initialized. Trigger '%s' was ignored.", trigger.getName());
        return PluginExecutionResult.ExecutionFinished;
      }

      // ** Trigger: SmartAds_Initialize
      if ("SmartAds_Initialize".equalsIgnoreCase(trigger.getName())) {
        actInitialize(data);

        // ** Trigger: SmartAds_Destroy
      } else if ("SmartAds_Destroy".equalsIgnoreCase(trigger.getName())) {

        // * Destroys SmartAds allowing you to reinit passing a new smartads parameter settings
        logger.verbose("act - 'SmartAds_Destroy' trigger fired. Destroying SmartAds...");

        // Resetting to INITIAL means only SmartAds_Initialize is accepted afterward, and that
        // trigger creates a fresh manager.
        initStatus = InitStatus.INITIAL;
        // With no data the manager is destroyed and released. With data it receives that data
        // first and the reference is kept, but pause, resume and setActivity stay off because the
        // status is no longer INITIALIZED.
        if (data == null || data.isEmpty() || data.size() == 0) {
          adTypeManager.destroy();
          adTypeManager = null;
        } else {
          adTypeManager.setDataController(data);
          adTypeManager.destroy();
        }

        // ** Trigger: Rewarded video check availability
      } else if ("CheckRewardedVideoAvailability".equalsIgnoreCase(trigger.getName())) {
        handleCheckRewardedVideo(adTypeManager);

        // ** Trigger: NativeAd
      } else if ("CheckNativeAdAvailability".equalsIgnoreCase(trigger.getName())) {
        handleCheckNativeAd(adTypeManager, trigger.getName());

      } else {
        JSONTokener tokener = new JSONTokener(triggerMap.get(trigger.getName()));
        Object triggerPlacements = tokener.nextValue();

        if (triggerPlacements == null) {
          logger.debug("Act - The trigger '%s' is not associated with any SmartAds placements", trigger.getName());
        } else {
          // The mapped placements are either a JSON array of placement objects or a single object
          try {
            // A value that is a single JSON object fails this cast with ClassCastException. The
            // catch below then parses the text again and handles it as one placement.
            placementsArray = (JSONArray) new JSONTokener(triggerMap.get(trigger.getName())).nextValue();
            for (int i = 0; i < placementsArray.length(); i++) {
              Map<String, String> placementMap = JSONUtils.fromJsonToMap(placementsArray.getJSONObject(i));
              handlePlacementMap(adTypeManager, placementMap, trigger, data);
            }
          } catch (Exception e) {
            JSONObject placementObject = (JSONObject) new JSONTokener(triggerMap.get(trigger.getName())).nextValue();
            Map<String, String> placementMap = JSONUtils.fromJsonToMap(placementObject);
            handlePlacementMap(adTypeManager, placementMap, trigger, data);
          }
        }
      }

    } catch (Exception ex) {
      // Any failure in routing or handling is only logged. The trigger still reports
      // ExecutionFinished, as on every other path.
      logger.debug(ex.getMessage());
      logger.info("Act - method call for plugin %s with trigger name: %s", getIdentifier(), trigger.getName());
    }

    return PluginExecutionResult.ExecutionFinished;
  }

  @Override
  public void applicationDidEnterBackground(Activity activity) {
    logger.verbose("Application did enter background");
    // The manager is paused only after initialization has finished. Resume below uses the same
    // check.
    if (adTypeManager != null && initStatus == InitStatus.INITIALIZED) {
      adTypeManager.pause();
    }
  }

  @Override
  public void applicationDidBecomeActive(Activity activity) {
    logger.verbose("Application did become active");
    // The activity is recorded even before initialization, so a later SmartAds_Initialize can pass
    // the currentActivity guard.
    currentActivity = activity;
    if (adTypeManager != null && initStatus == InitStatus.INITIALIZED) {
      adTypeManager.resume();
    }
  }

  /**
   * Only onActivityResumed and the two application callbacks act; the remaining callbacks are left
   * empty.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(final Activity activity) {
    currentActivity = activity;
    if (adTypeManager != null && initStatus == InitStatus.INITIALIZED) {
      // Lifecycle callbacks run on the main thread, so this Handler posts back to it after 100 ms.
      // The null check is repeated because a SmartAds_Destroy without data may clear the manager
      // during the delay.
      new Handler().postDelayed(() -> {
        if (adTypeManager != null) {
          logger.verbose("Setting activity: %s", activity);
          adTypeManager.setActivity(activity);
        }
      }, 100);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void notifyEvent(Event event) {
    if (event.getType().equals("PrivacyEvent_ConsentChanged")) {
      if (adTypeManager != null) {
        adTypeManager.updateGdprConsent();
      }
    } else {
      if (event.getType().equals("ShowMediationDebugger")) {
        // The AppLovin mediation debugger opens only when Reachability.isIntranet() reports true.
        // Otherwise the request is ignored.
        if (Reachability.isIntranet()) {
          AppLovinSdk.getInstance(AppEngine.instance().getApplicationContext()).showMediationDebugger();
        }
      }
    }
  }

  // region Actions

  private void actInitialize(Map<String, Object> data) {
    logger.verbose("act - 'SmartAds_Initialize' trigger fired. SmartAds initialization starts...");

    // act drops every trigger while in this state, including SmartAds_Destroy, until
    // onManagerInitialized sets INITIALIZED.
    initStatus = InitStatus.INITIALIZING;
    initDate = new Date();

    // Reads the companion id that setup stored. Amazon is initialized before the manager is
    // created.
    if ((AdTypeManager.Companion.getAmazonAppId() != null && !AdTypeManager.Companion.getAmazonAppId().isEmpty())) {
      NetworkAdProviderManager.INSTANCE.initializeAmazon(currentActivity);
    } else {
      logger.debug("[STD][INT][AMZN] 'AmazonApplicationId' not found on aeconfig, AmazonSDK WILL NOT be initialized");
    }

    adTypeManager = AdTypeManager.Companion.create(currentActivity, EventDispatcher.getInstance());
    adTypeManager.setDataController(data);
    // The listener is attached before initialize, so a completion callback cannot arrive before it
    // is set.
    adTypeManager.setListener(adTypeManagerListener);
    adTypeManager.initialize(forceOnboardConfig);
  }

  // endregion

  private AdTypeManagerListener adTypeManagerListener = new AdTypeManagerListener() {

    @Override
    public void onManagerInitialized() {

      // Clearing the map first drops placements left over from a previous initialization.
      placementTypeMap.clear();

      // The lists are applied in the order standard, interstitial, rewarded, native, and a later
      // put overwrites an earlier one. A name in both the standard and rewarded lists ends up as
      // REWARDED.
      for (String placementName : adTypeManager.getStandardPlacements()) {
        placementTypeMap.put(placementName, AdTypeModel.STANDARD);
      }

      for (String placementName : adTypeManager.getInterstitialPlacements()) {
        placementTypeMap.put(placementName, AdTypeModel.INTERSTITIAL);
      }

      for (String placementName : adTypeManager.getRewardedPlacements()) {
        placementTypeMap.put(placementName, AdTypeModel.REWARDED);
      }

      for (String placementName : adTypeManager.getNativeAdPlacements()) {
        placementTypeMap.put(placementName, AdTypeModel.NATIVE_AD);
      }

      // ** Mark init as initialized
      initStatus = InitStatus.INITIALIZED;

      // The sender here is the listener object. Initialization started 1500 ms earlier logs as
      // "1.50" seconds.
      EventDispatcher.getInstance().postEvent("SmartAdsEvent_SmartAdsInitialized", this);
      logger.verbose("SmartAds initialization finished (length = %.2f sec(s))", ((new Date()).getTime() - initDate.getTime()) / 1000.0);
    }
  };

  // region Handlers

  private void handlePlacementMap(AdTypeManager adTypeManager, Map<String, String> placementMap, Trigger trigger, Map<String, Object> data) {

    String placementName = placementMap.get("placement");
    // These defaults are what postSomeDefaultEvent sends when the placement cannot be resolved, so
    // listeners receive isAdReady false.
    Map<String, Object> args = new HashMap<>();
    args.put("triggerName", trigger.getName());
    args.put("isAdReady", false);


    if (placementName != null && !"".equals(placementName)) {
      AdTypeModel adType = placementTypeMap.get(placementName);
      logger.debug("Trigger name: %s, placements: %s, ad type: %s", trigger.getName(), placementName, adType);

      // A placement absent from placementTypeMap gives null here. Before initialization finishes,
      // that is the case for every placement.
      if (adType == null || adType == AdTypeModel.UNKNOWN) {
        logger.error("The placement (%s) was mapped in AppEngine config but it is disabled in SmartAds config", placementName);
        this.postSomeDefaultEvent(args);
        return;
      }

      switch (adType) {
        case STANDARD:
          // ** Handle Banner/Standard - START
          this.handleStandardPlacementMap(adTypeManager, placementMap, data);
          // ** Handle Banner/Standard - END
          break;
        case INTERSTITIAL:
          this.handleInterstitialPlacementMap(adTypeManager, placementName, trigger);
          break;
        case REWARDED:
          this.handleRewardedPlacementMap(adTypeManager, placementName, trigger, data);
          break;
        case NATIVE_AD:
          this.handleNativeAdPlacementMap(adTypeManager, placementName, trigger, data, placementMap);
          break;
        default:
          break;
      }
    } else {
      logger.error("Invalid placements data for trigger %s : %s", trigger.getName(), placementMap);
      this.postSomeDefaultEvent(args);
    }
  }

  private void postSomeDefaultEvent(Map<String, Object> args){
    // args serves as both sender and payload. Both the present-ad and the rewarded-availability
    // listeners receive a not-ready result.
    EventDispatcher.getInstance().postEvent("SmartAdsEvent_WillPresentAd", args, args);
    EventDispatcher.getInstance().postEvent("SmartAdsEvent_RewardedVideoAvailability", args, args);
  }

  private void handleStandardPlacementMap(AdTypeManager adTypeManager, Map<String, String> placementMap, Map<String, Object> data) {

    boolean showAd = true;

    // "show" being absent or "1" means show. Any other value goes through parseBoolean, so "true"
    // shows while "0" or "yes" hides.
    if (placementMap.get("show") != null && !placementMap.get("show").equalsIgnoreCase("1")) {
      showAd = Boolean.parseBoolean(placementMap.get("show"));
    }
    logger.debug("showAd: %s", showAd);

    if (showAd) {
      SmartStandardPosition position = this.stringToBannerPosition(placementMap.get("position"));
      // The offset and its unit come from the nested "smartads" map in the trigger data, not from
      // the placement entry.
      Integer leftOffset = this.retrieveIntValue(data, "leftOffset", null);
      SmartStandardPosition.OffsetUnit unit = SmartStandardPosition.OffsetUnit.fromString(this.retrieveStringValue(data, "offsetUnit", null));

      if (position != null) {
        adTypeManager.setStandardPositionConstraint(position);
      } else {
        // Falls back to the position from setup, which may itself be null.
        adTypeManager.setStandardPositionConstraint(standardBannerDefaultPosition);
      }
      // The offset is applied only when both the offset and a recognized unit are present.
      if (leftOffset != null && unit != null) {
        adTypeManager.setStandardOffset(leftOffset, unit);
      }

      adTypeManager.enableStandard();

    } else {
      adTypeManager.disableStandard();
    }
  }

  private void handleInterstitialPlacementMap(final AdTypeManager adTypeManager, final String placementName, final Trigger trigger) {
    // Runs on the calling thread, unlike the rewarded and native handlers. Its result becomes the
    // isAdReady value of the event, which is posted whether or not the ad is shown.
    boolean isReady = adTypeManager.tryToShowInterstitial(placementName, trigger.getName());

    Map<String, Object> args = new HashMap<>();
    args.put("adPlacement", placementName);
    args.put("triggerName", trigger.getName());
    args.put("adFormat", AdTypeModel.INTERSTITIAL.getEventValue());
    args.put("isAdReady", isReady);
    EventDispatcher.getInstance().postEvent("SmartAdsEvent_WillPresentAd", this, args);


    if (!isReady) {
      /* Can't show */
      logger.debug("Can't show Interstitial [placement = %s]", placementName);
    }
  }

  private void handleRewardedPlacementMap(final AdTypeManager adTypeManager, final String placementName, final Trigger trigger, final Map<String, Object> data) {

    // The show call is posted to the activity's UI thread. Its outcome is not reported here.
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // For data {"smartads": {"click_source": "store"}}, this returns "store". Without a
        // "smartads" map the value is null.
        String clickSource = retrieveStringValue(data, "click_source", null);
        adTypeManager.tryToShowRewarded(placementName, trigger.getName(), clickSource);
      }
    });
  }

  private void handleNativeAdPlacementMap(final AdTypeManager adTypeManager, final String placementName, final Trigger trigger, final Map<String, Object> data, final Map<String, String> placementMap) {
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logger.debug("Checking NativeAd Availability...");

        // Availability is posted before the show attempt. The event's sender is this Runnable.
        Map<String, Object> extras = generateNativeAdExtraMap(adTypeManager.checkNativeAdAvailable());
        EventDispatcher.getInstance().postEvent("SmartAdsEvent_WillPresentAd", this, extras);

        adTypeManager.tryToShowNativeAd(placementName, trigger.getName(), data, placementMap);
      }
    });
  }

  // endregion

  // region Availability Check

  private void handleCheckRewardedVideo(final AdTypeManager adTypeManager) {
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logger.debug("Checking Rewarded Video Availability...");

        // The result is sent as isAdReady on the rewarded-availability event, and the event
        // carries no placement.
        boolean isAvailable = adTypeManager.checkRewardedAvailable(true);
        Map<String, Object> extras = new HashMap<>();
        extras.put("isAdReady", isAvailable);
        logger.debug("%s - Sending event: %s - [parameters = %s]",
                "CheckRewardedVideoAvailability", "SmartAdsEvent_RewardedVideoAvailability", extras);
        EventDispatcher.getInstance().postEvent("SmartAdsEvent_RewardedVideoAvailability", this, extras);

      }
    });
  }

  private void handleCheckNativeAd(final AdTypeManager adTypeManager, final String triggerName) {
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logger.debug("Checking NativeAd  Availability...");

        boolean isAvailable = adTypeManager.checkNativeAdAvailable();
        Map<String, Object> extras = generateNativeAdExtraMap(isAvailable);
        // Unlike the native extras posted before a show attempt, this event also names the
        // trigger.
        extras.put("triggerName", triggerName);
        logger.debug("%s - Sending event: %s - [parameters = %s]",
                "CheckNativeAdAvailability", "SmartAdsEvent_NativeAdAvailability", extras);
        EventDispatcher.getInstance().postEvent("SmartAdsEvent_NativeAdAvailability", this, extras);
      }
    });
  }

  // endregion

  // region Helpers

  private Map<String, Object> generateRewardedExtraMap(boolean isAvailable, String placement, Trigger trigger) {
    // Builds the same keys the interstitial path posts, with the rewarded format value.
    String triggerName = trigger.getName();

    Map<String, Object> extras = new HashMap<>();
    extras.put("adPlacement", placement);
    extras.put("triggerName", triggerName);
    extras.put("adFormat", AdTypeModel.REWARDED.getEventValue());
    extras.put("isAdReady", isAvailable);

    return extras;
  }

  private Map<String, Object> generateNativeAdExtraMap(boolean isAvailable) {
    Map<String, Object> extras = new HashMap<>();
    extras.put("isAdReady", isAvailable);

    return extras;
  }

  private String retrieveStringValue(Map<String, Object> data, String attrName, String defaultValue) {
    // A missing "smartads" entry returns the default without logging. A missing attribute inside
    // it is logged as an error.
    if (data == null || !data.containsKey("smartads")) {
      return defaultValue;
    }

    Map<String, Object> smartadsMap = (Map<String, Object>) data.get("smartads");
    if (smartadsMap.containsKey(attrName)) {
      // A value that is not a String throws ClassCastException to the caller.
      return (String) smartadsMap.get(attrName);
    }

    logger.error("Trigger attribute '%s' not found!", attrName);
    return defaultValue;
  }

  private Integer retrieveIntValue(Map<String, Object> data, String attrName, Integer defaultValue) {
    if (data == null || !data.containsKey("smartads")) {
      return defaultValue;
    }

    Map<String, Object> smartadsMap = (Map<String, Object>) data.get("smartads");
    if (smartadsMap.containsKey(attrName)) {
      // The value must be a boxed Integer. A Long or Double throws ClassCastException to the
      // caller.
      return ((Integer) smartadsMap.get(attrName)).intValue();
    }

    logger.error("Trigger attribute '%s' not found!", attrName);
    return defaultValue;
  }

  private SmartStandardPosition stringToBannerPosition(String str) {
    try {
      // The match is case-sensitive on constant names. A null or unknown string throws inside the
      // try, and the method returns null.
      return SmartStandardPosition.valueOf(str);
    } catch (Exception e) {

    }
    return null;
  }

  // endregion
}
