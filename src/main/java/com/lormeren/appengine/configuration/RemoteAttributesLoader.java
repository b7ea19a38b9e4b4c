/*
 * Fetches the app's attribute map over HTTP and reports the result only through the event
 * dispatcher. load() builds a GET request from the host given by EnvironmentManager and the app
 * identifier and version, then hands it to a UrlLoader with a callback. The callback parses the
 * JSON body and posts "RemoteAttributesEvent_LoadSuccess" only when the call status is
 * "SUCCESS_WITH_CONTENT". Every other outcome posts "RemoteAttributesEvent_LoadFailure" instead: a
 * non-200 status, a missing callStatus, any other status, or any parse exception. The parsed map
 * is kept in the loader and read through getKeyValuePairs() after the success event.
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

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use this class to load the application configurations from remote server.
 */
class RemoteAttributesLoader {

    /**
     * The host is prepended before formatting, so the first %s takes the app identifier and the
     * second the version; for example "abc" and "1.2" give ".../v1/abc?version=1.2".
     */
    private static final String REMOTE_CONFIG_URL = "/jogatina-client-service/mobile/config/REMOTE_CONFIG/v1/%s?version=%s";

    /**
     * Both limits are set on every request built by load().
     */
    private static final int CONNECT_TIMEOUT = 12000;
    private static final int READ_TIMEOUT = 12000;

    private Logger logger;
    /**
     * Stays null until the first successful parse, and a later success replaces it with a new map.
     */
    private Map<String,String> keyValuePairs = null;

    RemoteAttributesLoader() {
        logger = Logger.getLogger("AppEngine", getClass().getName());
    }

    /**
     * Load the resource from remote server.
     */
    void load() {
        String url = String.format(EnvironmentManager.remoteAttributesHost() + REMOTE_CONFIG_URL,
                ApplicationInfo.getInstance().getAppIdentifier(), ApplicationInfo.getInstance().getAppVersion());
        Request request = new Request(HttpMethod.GET, url);
        request.setConnectTimeout(CONNECT_TIMEOUT);
        request.setReadTimeout(READ_TIMEOUT);

        logger.verbose("Loading request: %s", url);
        UrlLoader loader = new UrlLoader(request);

        loader.execute(new IRequestCallback() {
            @Override
            public void onResponse(Response response) {
                String data = null;
                boolean loaded = false;
                // Only exactly 200 counts as a reply; any other status, including other 2xx codes,
                // goes to the failure branch.
                if (response.getHttpStatus() == HttpURLConnection.HTTP_OK) {
                    data = response.getBody();
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        JSONObject callStatus = jsonObject.optJSONObject("callStatus");
                        // optJSONObject yields null when the key is missing or not an object, so
                        // such bodies fail here without throwing.
                        if (callStatus == null) {
                            logger.error("Received JSON has an unknown format!");
                            onLoadError();
                            return;
                        }

                        // getString throws when "status" is absent, and the catch below turns that
                        // into a failure event.
                        String status = callStatus.getString("status");
                        if ("SUCCESS_WITH_CONTENT".equals(status)) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // Sized from the array length, so a new map is built on each
                            // successful load.
                            keyValuePairs = new HashMap<String, String>(dataArray.length() + 1);
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject attribute = dataArray.getJSONObject(i);
                                // If a key repeats in the array, the later entry overwrites the
                                // earlier one.
                                keyValuePairs.put(attribute.getString("key"), attribute.getString("value"));
                            }
                            loaded = true;
                        } else if ("SUCCESS_WITHOUT_CONTENT".equals(status)) {
                            // A reply with no attributes is reported as a failure, so observers
                            // take their fallback path.
                            logger.warn("Received JSON with empty content!");
                            onLoadError();
                        } else {
                            logger.warn("Received a response with an ERROR status");
                            onLoadError();
                        }
                    } catch (Exception e) {
                        logger.error(e, "Error interpreting loaded data as JSON content");
                        logger.error("Received data as string: %s", data);
                        onLoadError();
                    }
                    // Posted outside the try, so an observer's exception is not taken for a parse
                    // error. The sender is the callback object, not the loader. RemoteAttributes
                    // reads the map through its own loader reference.
                    if (loaded) {
                        EventDispatcher.getInstance().postEvent("RemoteAttributesEvent_LoadSuccess", this);
                    }
                } else {
                    logger.error("Error requesting RemoteAttributes url. HttpStatus: " + response.getHttpStatus());
                    onLoadError();
                }
            }
        });
    }

    /**
     * Returns the loaded attributes once the <code>RemoteAttributesEvent_LoadSuccess</code> event has been posted.
     * @return application attributes map
     */
    Map<String,String> getKeyValuePairs() {
        // Returns null before any successful load; the same map instance is handed out each time.
        return keyValuePairs;
    }

    private void onLoadError() {
        // Here the sender is the loader itself.
        EventDispatcher.getInstance().postEvent("RemoteAttributesEvent_LoadFailure", this);
    }
}
