/*
 * Builds a plugin configuration from JSON and checks a counter rule on one trigger whose counter
 * counts other triggers. The rule "games >= 2" is false after one counted trigger and true after
 * two, while an untracked trigger and a call before setup add nothing.
 */
package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormeren.appengine.applicationstate.CounterRepository;
import com.lormeren.appengine.configuration.builders.PluginConfigurationBuilder;
import com.lormeren.appengine.plugins.PluginConfiguration;
import com.lormeren.appengine.triggers.Trigger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CounterRuleTest {

    @Test
    public void aCounterRuleHoldsOnceItsTriggersWereCountedOften() throws Exception {
        PluginConfiguration configuration = PluginConfigurationBuilder.fromJSON(new JSONObject(
                "{\"identifier\":\"analyticsbroker\",\"attributes\":{\"firebase\":{\"enabled\":true}},\"triggers\":["
                        + "{\"name\":\"ShowAd\",\"priority\":2,\"rules\":{\"counter\":\"games\",\"operator\":\">=\",\"value\":2}},"
                        + "{\"name\":\"Menu\"}]}"));
        // A nested attribute object comes back as its JSON text.
        assertEquals("{\"enabled\":true}", configuration.getAttributes().get("firebase"));
        // A trigger with no rules has null rules.
        assertNull(configuration.triggerNamed("Menu").getRules());
        Trigger showAd = configuration.triggerNamed("ShowAd");
        assertEquals(2, showAd.getPriority());

        CounterRepository counters = CounterRepository.instance();
        counters.incrementCountersForTrigger("GameOver"); // before the counters are set up: nothing counts
        // The games counter counts both GameOver and GameWon.
        counters.setupCounters(new JSONArray("[{\"name\":\"games\",\"triggers\":[\"GameOver\",\"GameWon\"]}]"));
        counters.incrementCountersForTrigger("GameOver");
        // One count against ">= 2" does not hold yet.
        assertFalse(showAd.getRules().satisfied());
        counters.incrementCountersForTrigger("GameWon");
        counters.incrementCountersForTrigger("Menu");
        // Leaving out the early GameOver and the untracked Menu, the count is 2.
        assertEquals(2, counters.getCount("games"));
        // 2 >= 2 holds.
        assertTrue(showAd.getRules().satisfied());
    }
}
