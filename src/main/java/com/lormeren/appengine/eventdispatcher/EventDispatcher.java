/*
 * Process-wide registry that maps event names to observer lists and delivers posted events to
 * them. Registration and removal lock on the single instance. postEvent copies the current list
 * under that lock and then calls each observer outside it on the posting thread. Because of this,
 * an observer may add or remove observers while being notified without changing the current
 * delivery. The JSON-string and two-argument overloads both end in the Map overload.
 */
package com.lormeren.appengine.eventdispatcher;

import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance() as the
     * only access.
     */
    private static final EventDispatcher instance = new EventDispatcher();

    private static final Logger logger = Logger.getLogger("AppEngine", "EventDispatcher");

    /**
     * No empty list is kept: lists are made on first add, and the removal methods drop the key
     * once its list empties. Delivery order follows registration order.
     */
    private Map<String, List<IEventObserver>> observers;

    private EventDispatcher() {
        observers = new HashMap<String, List<IEventObserver>>();
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    /**
     * Listen to a event.
     * 
     * @param event
     */
    public void addObserver(String event, IEventObserver eventObserver) {
        synchronized (this) {
            if (!observers.containsKey(event)) {
                observers.put(event, new ArrayList<IEventObserver>());
            }
            // contains uses equals, so registering the same observer twice has no effect and it is
            // notified once per event.
            if (!observers.get(event).contains(eventObserver)) {
                observers.get(event).add(eventObserver);
            }
        }
    }

    /**
     * Stop listening to an event.
     * 
     * @param event
     */
    public void removeObserver(String event, IEventObserver observer) {
        synchronized (this) {
            if (observers.containsKey(event) && observers.get(event).contains(observer)) {
                // addObserver allows at most one equal entry, so removing the first match removes
                // the observer completely.
                observers.get(event).remove(observer);
                if (observers.get(event).size() == 0) {
                    observers.remove(event);
                }
            }
        }
    }
    
    /**
     * Stop listening to an event.
     * 
     * @param event
     */
    public void removeObservers(String event) {
        synchronized (this) {
            if (observers.containsKey(event)) {
                observers.remove(event);
            }
        }
    }
    
    /**
     * Stop listening to an event. This method supports remove observers created on Unity.
     * 
     * @param event
     */
    public void unityRemoveObserver(String event, IEventObserver observer) {
        synchronized (this) {
            if (observers.containsKey(event)) {
                List<IEventObserver> list = observers.get(event);
                for (int i = 0; i < list.size(); i++) {
                    // Matches by toString, so every observer with the same string form is removed;
                    // i-- keeps the index on the element that shifted into the removed slot.
                    if(list.get(i).toString().equals(observer.toString())) {
                        list.remove(i--);
                    }
                }
                if (list.size() == 0) {
                    observers.remove(event);
                }
            }
        }
    }

    /**
     * Post event.
     * 
     * @param event
     * @param sender
     */
    public void postEvent(String event, Object sender) {
        // The cast selects the Map overload, since a bare null would be ambiguous between the Map
        // and String versions.
        postEvent(event, sender, (Map<String,Object>)null);
    }

    /**
     * Post event.
     * 
     * @param event
     * @param sender
     * @param attributes
     */
    public void postEvent(String event, Object sender, Map<String, Object> attributes) {
        List<IEventObserver> list = null;
        synchronized (this) {
            if (observers.containsKey(event)) {
                list = new ArrayList<IEventObserver>(observers.get(event)); // To avoid thread collision.
            }   
        }

        if (list != null) {
            // A single Event object is shared by every observer of this post.
            Event eventObject = new Event(event, attributes, sender);
            for (IEventObserver observerItem : list) {
                // An exception thrown by an observer skips the remaining observers and propagates
                // to the caller of postEvent.
                observerItem.notifyEvent(eventObject);
            }
        }   
    }

    /**
     * Post event.
     * 
     * @param event
     * @param sender
     * @param jsonAttributes
     */
    public void postEvent(String event, Object sender, String jsonAttributes) {
        Map<String, Object> attributes = null;

        // A null or empty string skips parsing, and the event is posted with null attributes.
        if (jsonAttributes != null && !jsonAttributes.isEmpty()) {
            try {
                attributes = JSONUtils.jsonObjectToMap(new JSONObject(jsonAttributes));
            } catch (JSONException e) {
                logger.error("Error parsing JSON attributes for dispatched event '%s' - raw JSON: %s", event, jsonAttributes);
                logger.error("The event will be propagated without any attributes");
                attributes = null;
            }
        }

        // Delivery happens even after a parse failure, only without attributes.
        postEvent(event, sender, attributes);
    }
}
