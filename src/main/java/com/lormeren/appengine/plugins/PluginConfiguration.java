/*
 * Built empty around an identifier, then filled through addTrigger and the live attributes map;
 * triggers keep the order they were added in.
 */
package com.lormeren.appengine.plugins;

import com.lormeren.appengine.triggers.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One plugin's entry of the app configuration: its triggers and its attributes, each attribute
 * value kept as text.
 */
public class PluginConfiguration {

    private final String identifier;
    private final List<Trigger> triggers = new ArrayList<>();
    private final Map<String, String> attributes = new HashMap<>();

    public PluginConfiguration(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void addTrigger(Trigger trigger) {
        triggers.add(trigger);
    }

    /**
     * A linear search that returns the first trigger with exactly this name, or null. With
     * duplicate names, the one added earlier wins, and a trigger whose name is null throws
     * NullPointerException.
     */
    public Trigger triggerNamed(String name) {
        for (Trigger trigger : triggers) {
            if (trigger.getName().equals(name)) {
                return trigger;
            }
        }
        return null;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
