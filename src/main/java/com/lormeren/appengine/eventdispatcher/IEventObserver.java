package com.lormeren.appengine.eventdispatcher;

import com.lormeren.appengine.eventdispatcher.events.Event;

/**
 * Receives the events it was added for with EventDispatcher.addObserver.
 */
public interface IEventObserver {
    void notifyEvent(Event event);
}
