/*
 * Fetches the app engine configuration from the remote configuration service for this app's
 * identifier and version, and reports the result through the EventDispatcher. load() sends an
 * asynchronous GET request. The callback either stores the parsed configuration and posts
 * AppEngineInternalEvent_AppConfigurationLoadSuccess, or calls onLoadError, which clears the
 * configuration and posts AppEngineInternalEvent_AppConfigurationLoadFailure. AppConfiguration
 * reads getLoadedConfiguration after the success event.
 */
package com.lormeren.appengine.configuration;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.http.HttpMethod;
import com.lormeren.appengine.http.IRequestCallback;
import com.lormeren.appengine.http.Request;
import com.lormeren.appengine.http.Response;
import com.lormeren.appengine.http.UrlLoader;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.log.Logger;

import org.json.JSONObject;

public class AppConfigurationLoader {
	
	private static final String       CONFIGURATION_URL = "/jogatina-client-service/mobile/config/APP_ENGINE/v1/%s?version=%s";
	
	private Logger                    logger;
	private JSONObject                loadedConfiguration;
	private static final int          CONNECT_TIMEOUT   = 12000;
	private static final int          READ_TIMEOUT      = 12000;
	
	AppConfigurationLoader() {
		this.logger = Logger.getLogger("AppEngine", this.getClass().getName());
	}
	
	public JSONObject getLoadedConfiguration() {
		return this.loadedConfiguration;
	}
	
	void load()
	{
		String appId = ApplicationInfo.getInstance().getAppIdentifier();
		String version = ApplicationInfo.getInstance().getAppVersion();
		// The host comes from EnvironmentManager; the identifier and version fill the two %s slots
		// of the path, with the version as a query parameter.
		String url = String.format(EnvironmentManager.remoteConfigurationHost() + CONFIGURATION_URL,appId,version);
		
		Request request = new Request(HttpMethod.GET, url);
		request.setConnectTimeout(CONNECT_TIMEOUT);
		request.setReadTimeout(READ_TIMEOUT);
		
		this.logger.verbose("Loading request: %s", url);
		new UrlLoader(request).execute(new IRequestCallback() {
			
			@Override
			public void onResponse(Response response) {
				int httpStatus = response.getHttpStatus();  
				
				// Only status 200 is parsed; any other status counts as a failure.
				if(httpStatus == 200)
				{
					String body = response.getBody();
					JSONObject json;
					
					try
					{
						json = new JSONObject(body);
						JSONObject callStatus = json.optJSONObject("callStatus");
						
						// The body must carry a callStatus object whose status is
						// SUCCESS_WITH_CONTENT. The data field is read with optString and parsed
						// again, which accepts it either as a nested object or as a JSON string.
						if (callStatus == null)
						{
							logger.error("Unexpected JSON format");
							onLoadError();
							return;
						}
						
						if(callStatus.optString("status").equals("SUCCESS_WITH_CONTENT"))
						{
							String data = json.optString("data");
							JSONObject jsonData = new JSONObject(data);
							// Stored before the success event is posted, so a handler calling
							// getLoadedConfiguration sees it; the event's sender is the callback
							// object, not the loader.
							loadedConfiguration = jsonData;
							
							EventDispatcher.getInstance().postEvent("AppEngineInternalEvent_AppConfigurationLoadSuccess", this);
						}
						else
						{
							logger.error("Received a response from the server with an invalid AppEngine configuration JSON");
							onLoadError();
						}
					}catch(Exception error)
					{
						logger.debug("[CONFIG] Error interpreting loaded data as JSON content");
						logger.debug("[CONFIG] Received data as string: %s" , body);
						onLoadError();
					}
					
				}
				else
				{
					logger.error("[CONFIG] Error requesting AppEngineConfigurations url. HttpStatus: " + httpStatus);
					
					onLoadError();
				}
			}
		});
	}
	
	private void onLoadError()
	{
		// Clearing the field keeps a failed attempt from leaving an older result readable.
		this.loadedConfiguration = null;
		EventDispatcher.getInstance().postEvent("AppEngineInternalEvent_AppConfigurationLoadFailure", this);
	}
}
