/*
 * Coordinates plugin startup and forwards lifecycle and trigger calls to plugins. setup needs
 * setRegisteredPlugins first. It records plugin versions, initialises the plugins that don't need
 * remote configuration, announces initialisation and then waits for the configuration-available
 * event. onConfigAvailable then sets up counters and the remaining plugins. Both phases fill
 * triggerMap, which maps trigger names to plugins. executeTrigger orders those plugins by the
 * priority each gives the trigger in its configuration and calls act on those whose rules allow
 * it.
 */
package com.lormeren.appengine;

import android.app.Activity;

import com.lormeren.appengine.applicationstate.CounterRepository;
import com.lormeren.appengine.conditions.ICondition;
import com.lormeren.appengine.configuration.AppConfiguration;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.plugins.IPlugin;
import com.lormeren.appengine.plugins.PluginConfiguration;
import com.lormeren.appengine.plugins.RegisteredPlugins;
import com.lormeren.appengine.triggers.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Orchestrator {

    /**
     * Null until setup creates it; every configForPlugin lookup in this class goes through it.
     */
    private AppConfiguration appConfiguration;

    /**
     * Plugin identifier to version string, plus an "identifier" entry that setup adds before
     * posting the map as state.
     */
    private Map<String, Object> pluginVersions;
    private RegisteredPlugins registeredPlugins;

	/**
	 * Runs the second setup phase; onConfigAvailable unregisters it first, so that phase runs
	 * once.
	 */
	private IEventObserver appConfigurationAvailable = new IEventObserver() {
        @Override
        public void notifyEvent(Event event) {
            onConfigAvailable();
        }
    };

	/**
	 * Only unregisters itself on the first Unity-ready event; setup registers it last.
	 */
	private IEventObserver unityAppReady = new IEventObserver() {
		@Override
		public void notifyEvent(Event event) {
            EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_UnityAppReady", unityAppReady);
		}
	};

	/**
	 * Trigger name to plugins in the order they were set up. A plugin appears at most once per
	 * list, because a duplicate configured trigger throws and a default trigger is skipped when
	 * the plugin is already present.
	 */
	private Map<String, ArrayList<IPlugin>> triggerMap = new ConcurrentHashMap<>();

    private Logger logger;

    Orchestrator() {
        logger = Logger.getLogger("AppEngine", this.getClass().getName());
    }

    AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public void setRegisteredPlugins(RegisteredPlugins registeredPlugins) {
        this.registeredPlugins = registeredPlugins;
    }

    /**
     * Requires setRegisteredPlugins beforehand, because initPluginVersions reads registeredPlugins
     * without a null check.
     */
    public void setup() {
        initPluginVersions(registeredPlugins);
        ApplicationInfo.getInstance().setRegisteredPlugins(pluginVersions);

        // Registered before the configuration object is created, so any later availability event
        // runs onConfigAvailable.
        EventDispatcher.getInstance().addObserver("AppEngineInternalEvent_AppConfigurationAvailable", appConfigurationAvailable);

        appConfiguration = new AppConfiguration();

        logger.debug("Initializing plugins (that does NOT need remote config)...");
        for (IPlugin plugin : registeredPlugins.getRegisteredPlugins()) {
            if (plugin.isInitializedBeforeRemoteConfig()) {
                // Configured triggers are mapped first, and defaults then fill in only the trigger
                // names the plugin lacks. A duplicate configured trigger throws outside the try,
                // which ends setup at this plugin.
                configInternalTriggerDefaultByPlugin(plugin, configTriggerInAppConfiguration(plugin, plugin.getIdentifier()));

                // A failing plugin setup is logged and skipped, so the remaining plugins still
                // initialise.
                try {
	                plugin.setup(appConfiguration);
                } catch (Exception e) {
		            logger.error("Exception initializing plugin '" + plugin.getName() + "' ('" + plugin.getIdentifier() + "')");
		            logger.error(e, e.getMessage());
		            logger.error(java.util.Arrays.toString(e.getStackTrace()));
	            }
            }
        }

        // Announce the plugin versions
        pluginVersions.put("identifier", "appengine_registered_plugins");
        // Status becomes INITIALIZED while the plugins that need remote config are still not set
        // up.
        AppEngine.instance().setInitStatus(AppEngine.InitializationStatus.INITIALIZED);
        EventDispatcher.getInstance().postEvent("AppEngineEvent_InitializationComplete", this);
        EventDispatcher.getInstance().postEvent("StateEvent_StateChanged", this, pluginVersions);

        EventDispatcher.getInstance().postEvent("AppLifecycleEvent_ApplicationLaunched", this);

		EventDispatcher.getInstance().addObserver("AppEngineInternalEvent_UnityAppReady", unityAppReady);
    }

    private void initPluginVersions(RegisteredPlugins plugins){
        pluginVersions = new HashMap<>(plugins.getRegisteredPlugins().size());

        for (IPlugin plugin: plugins.getRegisteredPlugins()) {
            pluginVersions.put(plugin.getIdentifier(), plugin.getVersion().toString());
        }
    }

    private void onConfigAvailable() {
        // Unregisters first, so a repeated availability event cannot set plugins up twice.
        EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_AppConfigurationAvailable", appConfigurationAvailable);

        // With no plugins, this returns before counter setup as well.
        if (registeredPlugins == null || registeredPlugins.getRegisteredPlugins().size() == 0) {
            logger.debug("No plugin to set up");
            return;
        }

        // Counter definitions come from the configuration, which is why counter setup waits for
        // this event.
        CounterRepository.instance().setupCounters(appConfiguration.getCounterDefinitions());

        logger.info("Initializing plugins (that need remote config)...");
        for (IPlugin plugin : registeredPlugins.getRegisteredPlugins()) {
            if (!plugin.isInitializedBeforeRemoteConfig()) {
                configInternalTriggerDefaultByPlugin(plugin, configTriggerInAppConfiguration(plugin, plugin.getIdentifier()));

                try {
	                plugin.setup(appConfiguration);
                } catch (Exception e) {
		            logger.error("Exception initializing plugin '" + plugin.getName() + "' ('" + plugin.getIdentifier() + "')");
		            logger.error(e, e.getMessage());
		            logger.error(java.util.Arrays.toString(e.getStackTrace()));
	            }
            }
        }

        logger.debug("Trigger mapping:\n" + triggerMap);
    }

	/**
	 * Fetches the plugin's configuration and lists the plugin under each configured trigger name,
	 * creating lists as needed. It throws if the plugin is already listed for a name, for example
	 * when its configuration names the same trigger twice. It returns the configuration so that
	 * default triggers can be merged into it.
	 */
	private PluginConfiguration configTriggerInAppConfiguration(IPlugin plugin, String identifier) {
		PluginConfiguration pluginConfiguration = appConfiguration.configForPlugin(identifier, plugin.isInitializedBeforeRemoteConfig());

		for (Trigger trigger: pluginConfiguration.getTriggers()) {
			if (!triggerMap.containsKey(trigger.getName())) {
				ArrayList<IPlugin> pluginArray = new ArrayList<>();
				triggerMap.put(trigger.getName(), pluginArray);
			}

			ArrayList<IPlugin> pluginArray = triggerMap.get(trigger.getName());
			if (pluginArray.contains(plugin)) {
				throw new RuntimeException("Invalid setup - more than one definition for the same plugin/trigger combination");
			}

			pluginArray.add(plugin);
		}

		return pluginConfiguration;
	}

	/**
	 * Adds each default trigger the plugin isn't already mapped for, both to triggerMap and to its
	 * configuration, so that triggerNamed later finds it. A configured trigger with the same name
	 * wins over the default.
	 */
	private void configInternalTriggerDefaultByPlugin(IPlugin plugin, PluginConfiguration pluginConfiguration) {
		ArrayList<Trigger> defaultTriggers = plugin.getDefaultTriggers();
		if (defaultTriggers.size() > 0) {

			for (Trigger trigger : defaultTriggers) {
				if (!triggerMap.containsKey(trigger.getName())) {
					ArrayList<IPlugin> pluginArray = new ArrayList<>();
					triggerMap.put(trigger.getName(), pluginArray);
				}

				ArrayList<IPlugin> pluginArray = triggerMap.get(trigger.getName());
				if (!pluginArray.contains(plugin)) {
					pluginArray.add(plugin);
					pluginConfiguration.addTrigger(trigger);
				}
			}
		}
	}

    /**
     * Posts the lifecycle event before forwarding to each plugin; SessionTracker observes this
     * event to record the session end.
     */
    void applicationDidEnterBackground(Activity activity){
        logger.verbose("Application did enter background");

        EventDispatcher.getInstance().postEvent("AppLifecycleEvent_ApplicationDidEnterBackground", this);

        if (registeredPlugins != null) {
	        for (IPlugin plugin : registeredPlugins.getRegisteredPlugins()) {
		        plugin.applicationDidEnterBackground(activity);
	        }
        }
    }

    /**
     * Posts the lifecycle event before forwarding to each plugin; SessionTracker observes it to
     * start or extend a session.
     */
    void applicationDidBecomeActive(Activity activity){
        logger.verbose("Application did become active");

        EventDispatcher.getInstance().postEvent("AppLifecycleEvent_ApplicationDidBecomeActive", this);

        if (registeredPlugins != null) {
	        for (IPlugin plugin : registeredPlugins.getRegisteredPlugins()) {
		        plugin.applicationDidBecomeActive(activity);
	        }
        }
    }

    /**
     * Counters for the trigger are incremented even when no plugin is mapped to it.
     */
    void executeTrigger(final String triggerName, Map<String, Object>  data) {
        final CounterRepository counterRepository = CounterRepository.instance();

		counterRepository.incrementCountersForTrigger(triggerName);

        List<IPlugin> pluginArray = triggerMap.get(triggerName);
        if (pluginArray == null) {
            logger.debug("No plugin registered to act for this trigger: %s", triggerName);
            return;
        }

        logger.verbose("executeTrigger: %s, data: %s, n of plugins: %d", triggerName, data==null?"null" : data.toString(), pluginArray.size());

        // Higher trigger priority acts first
        ArrayList<IPlugin> plugins = new ArrayList<>(pluginArray);
        // Sorts a copy, so the shared list keeps its order. Priorities 5 and 2 compare as -1, so
        // the plugin with 5 runs first. Collections.sort is stable, so equal priorities keep their
        // registration order.
        Collections.sort(plugins, new Comparator<IPlugin>(){
            @Override
            public int compare(final IPlugin p1, final IPlugin p2){
                PluginConfiguration plugConfig1 = appConfiguration.configForPlugin(p1.getIdentifier(), p1.isInitializedBeforeRemoteConfig());
                PluginConfiguration plugConfig2 = appConfiguration.configForPlugin(p2.getIdentifier(), p2.isInitializedBeforeRemoteConfig());
                Trigger trigger1 = plugConfig1.triggerNamed(triggerName);
                Trigger trigger2 = plugConfig2.triggerNamed(triggerName);

                if (trigger1.getPriority() == trigger2.getPriority()) {
                    return 0;
                } else if (trigger1.getPriority() < trigger2.getPriority()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        for (IPlugin plugin : plugins) {
            PluginConfiguration plugConfig = appConfiguration.configForPlugin(plugin.getIdentifier(), plugin.isInitializedBeforeRemoteConfig());
            Trigger trigger = plugConfig.triggerNamed(triggerName);
            // A trigger without rules always acts; otherwise its condition is evaluated at call
            // time.
            ICondition rule = trigger.getRules();
            if (rule == null) {
                plugin.act(trigger, data);
            } else if (rule != null && rule.satisfied()) {
                plugin.act(trigger, data);
            } else {
                logger.debug("Rules not satisfied to execute the trigger %s", triggerName);
            }
        }
    }

    /**
     * Only the remote-attributes check is handled; any other name is ignored without logging.
     */
    void executeInternalTrigger(String trigger, Map<String, Object> data) {
        if ("AppEngineCheckRemoteAttributesAvailable".equals(trigger)) {
            logger.verbose("executeInternalTrigger - executing internal trigger '%s'", trigger);
            AppEngine.instance().getRemoteAttributes().checkRemoteAttributesLoaded();
        }
    }

    /**
     * Returns the first registered plugin whose identifier equals the argument, with null matching
     * null. Returns null if none matches or no plugins are set.
     */
    public IPlugin getPluginWithIdentifier(String identifier) {
    	if (registeredPlugins != null) {
		    for (IPlugin plugin : registeredPlugins.getRegisteredPlugins()) {
			    if (identifier == null ? plugin.getIdentifier() == null : identifier.equals(plugin.getIdentifier())) {
				    return plugin;
			    }
		    }
	    }
        return null;
    }
}
