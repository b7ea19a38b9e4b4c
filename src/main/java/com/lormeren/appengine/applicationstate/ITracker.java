package com.lormeren.appengine.applicationstate;

import java.util.Map;

/**
 * A tracker whose values are saved under its name in the application state file.
 */
public interface ITracker {
    String getName();

    Map<String, Object> getValuesAsMap();
}
