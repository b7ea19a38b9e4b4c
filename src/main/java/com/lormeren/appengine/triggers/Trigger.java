package com.lormeren.appengine.triggers;

import com.lormeren.appengine.conditions.ICondition;

/**
 * A named trigger a plugin acts on. Higher priorities act first; null rules always let it act.
 */
public class Trigger {

    private final String name;
    private final int priority;
    private final ICondition rules;

    public Trigger(String name) {
        this(name, 0, null);
    }

    public Trigger(String name, int priority, ICondition rules) {
        this.name = name;
        this.priority = priority;
        this.rules = rules;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public ICondition getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return name;
    }
}
