package com.lormeren.appengine.configuration;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.utils.FileManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the app's attributes and posts AppEngineEvent_RemoteAttributesAvailable once they can be
 * read. The values come from the remote load; failing that, the last saved copy; then the default
 * file; then an empty map.
 */
public class RemoteAttributes implements IEventObserver {
    /**
     * Static, so once any instance has finished this stays true for all instances.
     * checkRemoteAttributesLoaded relies on it to repost instead of loading again.
     */
    static boolean isRemoteAttributesLoaded;

    private boolean configurationAvailable = false;
    private RemoteAttributesLoader loader = new RemoteAttributesLoader();
    /**
     * Stays null until a load result arrives. The getters treat null as "not loaded yet" and
     * return null.
     */
    private Map<String,String> keyValuePairs = null;
    private Logger logger;

    public RemoteAttributes() {
        logger = Logger.getLogger("AppEngine", getClass().getName());

        //Instantiate the object need to observe the event that indicates the application is loaded
        EventDispatcher.getInstance().addObserver("RemoteAttributesEvent_LoadSuccess", this);
        // Both result observers are registered before load() starts, so a result posted straight
        // away is not missed.
        EventDispatcher.getInstance().addObserver("RemoteAttributesEvent_LoadFailure", this);
        // In a Unity app the request waits for the UnityAppReady event; otherwise it starts here
        // in the constructor.
        if(ApplicationInfo.getInstance().isUnityApp()){
            //Observers the Unity app raising the  UnityAppReady event to load remote attributes;
            EventDispatcher.getInstance().addObserver("AppEngineInternalEvent_UnityAppReady", this);
        } else {
            loader.load();
        }
    }

    private void onLoadSuccess() {
        // The result is saved locally so a later failed load can fall back to this copy.
        keyValuePairs = loader.getKeyValuePairs();
        logger.debug("[CONFIG] App attributes file loaded from remote successfully");
        FileManager.saveAppAttributesFile(keyValuePairs);
        onAttributesAvailable();
    }

    private void onLoadFailure() {
        logger.debug("[CONFIG] Failed to load remote app attributes file; using LAST valid configuration SAVED");
        // Fallback order is the copy saved by the last success, then the default file, then an
        // empty map. keyValuePairs is never left null here, so the getters stop reporting "not
        // loaded".
        keyValuePairs = FileManager.readAppAttributesFile();
        
        if (keyValuePairs == null) {
            logger.debug("[CONFIG] Previously used app attributes file not found, reading DEFAULT configuration file");
            keyValuePairs = FileManager.readDefaultAppAttributesFile();
        }
        
        if (keyValuePairs == null) {
            logger.debug("[CONFIG] Default app attributes file doesn't exists. No attribute will be available to the application.");
            // Empty rather than null, so each getter returns null per key instead of logging the
            // not-loaded error.
            keyValuePairs = new HashMap<String, String>();
        }

        onAttributesAvailable();
    }

    private void onAttributesAvailable() {
        logger.verbose("[CONFIG] Application attributes: " + RemoteAttributes.this.toString());
        // Only the first load result is handled; results posted later are not seen by this
        // instance.
        EventDispatcher.getInstance().removeObserver("RemoteAttributesEvent_LoadSuccess", this);
        EventDispatcher.getInstance().removeObserver("RemoteAttributesEvent_LoadFailure", this);
        EventDispatcher.getInstance().postEvent("AppEngineEvent_RemoteAttributesAvailable", this);
        // postEvent delivers synchronously, so observers of the availability event run before this
        // flag becomes true.
        isRemoteAttributesLoaded = true;
    }

    /**
     * Get the value of this property as a String.
     * @param propertyName the name of the property
     * @return the String value
     */
    public String getStringValue(String propertyName) {
        if (keyValuePairs == null) {
            logger.error("Trying to obtain a value before the attributes finished loading! The application must listen to " +
                    "the event AppEngineEvent.RemoteAttributesAvailable before trying to obtain a value.");
            return null;
        } else {
            // Keys are looked up upper-cased: "maxLevel" reads the entry stored under "MAXLEVEL".
            // A null propertyName throws NullPointerException here.
            return keyValuePairs.get(propertyName.toUpperCase());
        }
    }

    /**
     * Get the value of this property as an Integer; if this property is not a number, this function will return null.
     * @param propertyName the name of the property
     * @return the value as an Integer (or null)
     */
    public Integer getIntValue(String propertyName) {
        if (keyValuePairs == null) {
            logger.error("Trying to obtain a value before the attributes finished loading! The application must listen to " +
                    "the event AppEngineEvent.RemoteAttributesAvailable before trying to obtain a value.");
            return null;
        } else {
            String value = keyValuePairs.get(propertyName.toUpperCase());
            try {
                // A missing key makes parseInt(null) throw, which is caught like a non-number, so
                // both cases return null. "12.5" also gives null.
                return Integer.parseInt(value);
            } catch (Exception e) {
                logger.verbose("Property '" + propertyName + "' is not an integer - raw value: '" + value + "'");
                return null;
            }
        }
    }

    /**
     * Get the value of this property as a Long; if this property is not a number, this function will return null.
     * @param propertyName the name of the property
     * @return the value as a Long (or null)
     */
    public Long getLongValue(String propertyName) {
        if (keyValuePairs == null) {
            logger.error("Trying to obtain a value before the attributes finished loading! The application must listen to " +
                    "the event AppEngineEvent.RemoteAttributesAvailable before trying to obtain a value.");
            return null;
        } else {
            String value = keyValuePairs.get(propertyName.toUpperCase());
            try {
                // A value such as "12.5", or one outside the long range, returns null.
                return Long.parseLong(value);
            } catch (Exception e) {
                logger.verbose("Property '" + propertyName + "' is not a long - raw value: '" + value + "'");
                return null;
            }
        }
    }

    /**
     * Get the value of this property as a Float; if this property is not a number, this function will return null.
     * @param propertyName the name of the property
     * @return the value as a Float (or null)
     */
    public Float getFloatValue(String propertyName) {
        if (keyValuePairs == null) {
            logger.error("Trying to obtain a value before the attributes finished loading! The application must listen to " +
                    "the event AppEngineEvent.RemoteAttributesAvailable before trying to obtain a value.");
            return null;
        } else {
            String value = keyValuePairs.get(propertyName.toUpperCase());
            try {
                // parseFloat also accepts forms like "1e3" and "NaN". A missing key throws
                // NullPointerException, which the catch below turns into null.
                return Float.parseFloat(value);
            } catch (Exception e) {
                logger.verbose("Property '" + propertyName + "' is not a float - raw value: '" + value + "'");
                return null;
            }
        }
    }

    /**
     * Get the value of this property as a Double; if this property is not a number, this function will return null.
     * @param propertyName the name of the property
     * @return the value as a Double (or null)
     */
    public Double getDoubleValue(String propertyName) {
        if (keyValuePairs == null) {
            logger.error("Trying to obtain a value before the attributes finished loading! The application must listen to " +
                    "the event AppEngineEvent.RemoteAttributesAvailable before trying to obtain a value.");
            return null;
        } else {
            String value = keyValuePairs.get(propertyName.toUpperCase());
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {
                logger.verbose("Property '" + propertyName + "' is not a double - raw value: '" + value + "'");
                return null;
            }
        }
    }

    /**
     * Get the value of this property as a Boolean; "1", "yes" and "true" (ignoring case) are true, any other
     * value is false. If this property is not present, this function will return null.
     * @param propertyName the name of the property
     * @return the value as a Boolean (or null)
     */
    public Boolean getBooleanValue(String propertyName) {
        if (keyValuePairs == null) {
            logger.error("Trying to obtain a value before the attributes finished loading! The application must listen to " +
                    "the event AppEngineEvent.RemoteAttributesAvailable before trying to obtain a value.");
            return null;
        } else {
            String value = keyValuePairs.get(propertyName.toUpperCase());
            if (value == null) {
                return null;
            } else {
                // Any other text, including "0", "no" or "", is false; only an absent key gives
                // null.
                return "1".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
            }
        }
    }

    @Override
    public void notifyEvent(Event event) {
        if ("RemoteAttributesEvent_LoadSuccess".equals(event.getType())) {
            onLoadSuccess();
        } else if ("RemoteAttributesEvent_LoadFailure".equals(event.getType())) {
            onLoadFailure();
        } else if("AppEngineInternalEvent_UnityAppReady".equals(event.getType())){
            // Unregistered first, so a repeated ready event does not start another request.
            EventDispatcher.getInstance().removeObserver("AppEngineInternalEvent_UnityAppReady", this);
            loader.load();
        
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getCanonicalName());
        builder.append("@");
        builder.append(hashCode());

        // Before loading, the output ends in " {}" with no entries.
        if (keyValuePairs == null) {
            builder.append(" {");
        } else {
            builder.append("\n{");
            Iterator<String> iterator = keyValuePairs.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                builder.append("\tkey: ");
                builder.append(key);
                builder.append(" => ");
                builder.append(keyValuePairs.get(key));
                builder.append("\n");
            }
        }

        builder.append("}");

        return builder.toString();
    }

    /**
     * If the attributes were already loaded, posts the availability event again; otherwise uses the loader to load them
     */
    public void checkRemoteAttributesLoaded() {
        // Reposts availability for late listeners, with this instance as sender. Because the flag
        // is static, this may happen even if another instance did the loading.
        if(isRemoteAttributesLoaded){
            EventDispatcher.getInstance().postEvent("AppEngineEvent_RemoteAttributesAvailable", this);
        } else {
            loader.load();
        }
    }
}
