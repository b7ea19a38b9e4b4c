/*
 * Holds the plugin configurations and counter definitions of the app engine, first from a locally
 * stored file and then from a remote load. The constructor reads the last saved configuration, or
 * the default file when none exists or on-board-only loading is requested. It fills
 * lastValidConfiguration from that file and starts an AppConfigurationLoader. The loader's success
 * or failure event is handled once: success fills pluginConfigurations from the remote JSON and
 * saves it, failure reuses the local map, and both paths post
 * AppEngineInternalEvent_AppConfigurationAvailable. configForPlugin chooses between the two maps
 * according to that state.
 */
package com.lormeren.appengine.configuration;

import com.lormeren.appengine.configuration.builders.PluginConfigurationBuilder;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.plugins.PluginConfiguration;
import com.lormeren.appengine.utils.FileManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfiguration
{
	/**
	 * forceOnboardVersion pins configForPlugin to the local map; remoteConfigurationLoadComplete
	 * becomes true once either load event has been handled.
	 */
	boolean                               forceOnboardVersion;
	boolean                               remoteConfigurationLoadComplete;
	
	private Map<String, PluginConfiguration> pluginConfigurations;
	private Map<String, PluginConfiguration> lastValidConfiguration;
	private JSONArray                        counterDefinitions;
	private AppConfigurationLoader           loader;
	
	private String                           gameName;
	private String                           application;
	
	/**
	 * Field initializers run before the constructor body, so both observers exist by the time they
	 * are registered there.
	 */
	private IEventObserver                appConfigurationLoadSuccess = new IEventObserver(){
		
		@Override
		public void notifyEvent(Event event)
		{
			onLoadSuccess();
		}
	};
	
	private IEventObserver appConfigurationLoadFailure = new IEventObserver() {
		@Override
		public void notifyEvent(Event event) {
			onLoadFailure();
		}
	};
	
	private final Logger logger;
	
	public AppConfiguration() {
		// Initialize attributes for object
		this.logger = Logger.getLogger("AppEngine",this.getClass().getName());
		// The observers are registered before loader.load() is called, so a load event posted at
		// any point afterwards reaches them.
		EventDispatcher.getInstance().addObserver("AppEngineInternalEvent_AppConfigurationLoadSuccess",
				this.appConfigurationLoadSuccess);
		EventDispatcher.getInstance().addObserver("AppEngineInternalEvent_AppConfigurationLoadFailure",
				this.appConfigurationLoadFailure);
		this.pluginConfigurations = new HashMap<String,PluginConfiguration>();
		this.lastValidConfiguration = new HashMap<String, PluginConfiguration>();
		this.remoteConfigurationLoadComplete = false;
		this.counterDefinitions = new JSONArray();

		this.application = ApplicationInfo.getInstance().getAppIdentifier();
		this.gameName = ApplicationInfo.getInstance().getGameName();

		JSONObject loadedJSON = null;
		
		loadedJSON = FileManager.readConfigurationFile();
		
		// Either case also forces the local map for the rest of the run, even after the remote
		// load completes.
		if (loadedJSON == null || ApplicationInfo.getInstance().isLoadOnlyOnBoard())
		{
			this.forceOnboardVersion = true;

			this.logger.debug("[CONFIG] Previously used configuration not found, reading DEFAULT configuration file:");
			this.logger.debug(FileManager.APPLICATION_DEFAULT_CONFIGURATION_FILENAME);

			loadedJSON = FileManager.readDefaultConfigurationFile();
			
		}
		else
		{
			this.logger.debug("[CONFIG] " + "Using AppEngine LAST valid configuration SAVED");
		}

		// Having neither the saved file nor the default file stops construction.
		if (loadedJSON == null)
		{
			throw new RuntimeException("[CONFIG] AppEngine default configuration file not found");
		}
		else
		{
			try
			{
				this.logger.debug("[CONFIG] Printing AppEngine configuration loaded:");
				this.logger.debug(loadedJSON.toString(3));
			}catch (JSONException e) {
				this.logger.debug("[CONFIG] Could not print AppEngine configuration in use.", e.getMessage());
			}
			
			try {
				// optJSONArray yields null when the key is absent, which replaces the empty array
				// set above.
				this.counterDefinitions = loadedJSON.optJSONArray("counters");
				// A JSONException stops the loop, keeping the plugins read so far and skipping the
				// rest; construction still goes on to the remote load.
				JSONArray plugins = loadedJSON.getJSONArray("plugins");
			
				for(int i = 0; i < plugins.length(); i++)
				{
					JSONObject plugin = plugins.getJSONObject(i);
					PluginConfiguration configuration = PluginConfigurationBuilder.fromJSON(plugin);
					
					lastValidConfiguration.put(configuration.getIdentifier() , configuration);
				}
			}catch (JSONException e) {
				this.logger.error(e, "Error loading configuration - invalid JSON - %s", e.getMessage());
			}
			ApplicationInfo.getInstance().saveLastVersionConfigurated();
			this.loader = new AppConfigurationLoader();
			this.loader.load();
		}
	}
	
	private void onLoadSuccess()
	{
		// Both observers are removed, so only the first load event is acted on.
		EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_AppConfigurationLoadSuccess", this.appConfigurationLoadSuccess);
		EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_AppConfigurationLoadFailure", this.appConfigurationLoadFailure);
		this.logger.info("Configuration loaded successfully");
		
		try{
			
			this.counterDefinitions = loader.getLoadedConfiguration().optJSONArray("counters");
			JSONArray plugins = loader.getLoadedConfiguration().getJSONArray("plugins");
			
			for (int i = 0 ; i < plugins.length(); i++)
			{
				JSONObject plugin = plugins.getJSONObject(i);
				PluginConfiguration configuration = PluginConfigurationBuilder.fromJSON(plugin);
				pluginConfigurations.put(configuration.getIdentifier(), configuration);
			}
			
			// The remote JSON is written out only after every plugin has parsed, since a
			// JSONException jumps past this call.
			FileManager.saveConfigurationFile(loader.getLoadedConfiguration());
			
		}catch(JSONException e)
		{
			logger.error(e, e.getMessage());
		}
		
		// Runs even when parsing threw, so listeners are told the configuration is available
		// either way.
		this.configLoaded();
	}
	
	private void onLoadFailure()
	{
		EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_AppConfigurationLoadSuccess", this.appConfigurationLoadSuccess);
		EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_AppConfigurationLoadFailure", this.appConfigurationLoadFailure);
		this.logger.info("[CONFIG] Loading configuration file failed; using last valid configuration");
		// Both fields now point at one map, so anything configForPlugin adds later lands in both.
		this.pluginConfigurations = this.lastValidConfiguration;
		this.configLoaded();
	}
	
	private void configLoaded()
	{
		this.remoteConfigurationLoadComplete = true;
		EventDispatcher.getInstance().postEvent("AppEngineInternalEvent_AppConfigurationAvailable", this);
	}
		
	@Deprecated
	public String getApplication()
	{
		return this.application;
	}

	@Deprecated
	public String getGameName()
	{
		return this.gameName;
	}

	public JSONArray getCounterDefinitions()
	{
		return this.counterDefinitions;
	}

	public PluginConfiguration configForPlugin(String identifier, boolean shouldUseOnBoardConfiguration)
	{
		PluginConfiguration configuration;

		// The local map serves requests until a load event is handled, whenever on-board use is
		// forced, or when the caller asks for it; otherwise the remote map is used.
		if (!this.remoteConfigurationLoadComplete || this.forceOnboardVersion || shouldUseOnBoardConfiguration)
		{
			configuration = this.lastValidConfiguration.get(identifier);
		}
		else
		{
			configuration = this.pluginConfigurations.get(identifier);
		}

		if (configuration == null)
		{
			// An unknown identifier yields a new PluginConfiguration, never null. It is kept, so
			// the default triggers added to it are found again.
			configuration = new PluginConfiguration(identifier);
			if (!this.remoteConfigurationLoadComplete || this.forceOnboardVersion || shouldUseOnBoardConfiguration)
			{
				this.lastValidConfiguration.put(identifier, configuration);
			}
			else
			{
				this.pluginConfigurations.put(identifier, configuration);
			}
		}

		return configuration;
	}
}
