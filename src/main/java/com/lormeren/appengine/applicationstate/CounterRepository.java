/*
 * Maps trigger names to the counters that count them and keeps each counter's count in memory.
 * setupCounters rebuilds that mapping from configuration. incrementCountersForTrigger adds one to
 * every counter listed for a trigger. getCount reads a count, which is 0 until the counter is
 * first incremented. Every method is synchronized on the one instance.
 */
package com.lormeren.appengine.applicationstate;

import com.lormeren.appengine.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the counters the configuration's "counters" define, each counting the triggers it names:
 * [{"name":"gamesPlayed","triggers":["GameOver","GameWon"]}]. Counts start at zero each launch.
 */
public class CounterRepository {

    private static CounterRepository instance;

    private final Logger logger = Logger.getLogger("AppEngine", getClass().getName());
    private final Map<String, List<String>> countersByTrigger = new HashMap<>();
    private final Map<String, Long> counts = new HashMap<>();

    public static synchronized CounterRepository instance() {
        if (instance == null) {
            instance = new CounterRepository();
        }
        return instance;
    }

    public synchronized void setupCounters(JSONArray definitions) {
        // Only the mapping is cleared; counts already reached survive a new setup.
        countersByTrigger.clear();
        if (definitions == null) {
            return;
        }
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject counter = definitions.optJSONObject(i);
            JSONArray triggers = counter == null ? null : counter.optJSONArray("triggers");
            // Entries that are not objects, or that have no "triggers" array, are logged and
            // skipped.
            if (triggers == null) {
                logger.warn("Counter definition without triggers: %s", counter);
                continue;
            }
            String name = counter.optString("name");
            for (int j = 0; j < triggers.length(); j++) {
                String trigger = triggers.optString(j);
                if (!countersByTrigger.containsKey(trigger)) {
                    countersByTrigger.put(trigger, new ArrayList<String>());
                }
                // Names are appended without a duplicate check. Two definitions
                // {"name":"gamesPlayed","triggers":["GameOver"]} therefore add gamesPlayed twice,
                // and each GameOver then raises it by 2.
                countersByTrigger.get(trigger).add(name);
            }
        }
    }

    public synchronized void incrementCountersForTrigger(String trigger) {
        List<String> counters = countersByTrigger.get(trigger);
        if (counters == null) {
            return;
        }
        for (String counter : counters) {
            counts.put(counter, getCount(counter) + 1);
            logger.verbose("Counter '%s' = %d", counter, counts.get(counter));
        }
    }

    public synchronized long getCount(String counter) {
        Long count = counts.get(counter);
        return count == null ? 0 : count;
    }
}
