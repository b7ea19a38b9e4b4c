/*
 * Reads one plugin's JSON entry into a new PluginConfiguration. It reads the required identifier
 * first, then each trigger in array order, then each attribute. A missing triggers array or
 * attributes object leaves that part empty. A missing identifier or trigger name, or a rules
 * object without counter, operator or value, throws JSONException.
 */
package com.lormeren.appengine.configuration.builders;

import com.lormeren.appengine.conditions.CounterCondition;
import com.lormeren.appengine.plugins.PluginConfiguration;
import com.lormeren.appengine.triggers.Trigger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds a plugin configuration from its entry in the app configuration:
 * {"identifier":"smartads","triggers":[{"name":"T","priority":1,
 * "rules":{"counter":"c","operator":">=","value":3}}],"attributes":{"key":"text, object or array"}}.
 * Attribute values are kept as their JSON text.
 */
public class PluginConfigurationBuilder {

    public static PluginConfiguration fromJSON(JSONObject plugin) throws JSONException {
        PluginConfiguration configuration = new PluginConfiguration(plugin.getString("identifier"));

        JSONArray triggers = plugin.optJSONArray("triggers");
        // The null check in the loop condition turns a missing triggers array into zero
        // iterations.
        for (int i = 0; triggers != null && i < triggers.length(); i++) {
            JSONObject trigger = triggers.getJSONObject(i);
            JSONObject rules = trigger.optJSONObject("rules");
            // optInt gives priority 0 when it is absent, and a trigger without a rules object gets
            // null rules; e.g. rules {"counter":"c","operator":">=","value":3} become a
            // CounterCondition of c, >= and 3L.
            configuration.addTrigger(new Trigger(trigger.getString("name"), trigger.optInt("priority"),
                    rules == null ? null : new CounterCondition(rules.getString("counter"),
                            rules.getString("operator"), rules.getLong("value"))));
        }

        JSONObject attributes = plugin.optJSONObject("attributes");
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values go straight into the live map from getAttributes, so the configuration
                // owns them; a HashMap keeps no key order.
                configuration.getAttributes().put(key, attributes.getString(key));
            }
        }
        return configuration;
    }
}
